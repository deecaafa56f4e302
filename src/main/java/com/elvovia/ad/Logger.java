/*
 * Sends warning messages and exception reports to the server as POST requests, but only when the
 * store's media config enables error reporting. Reports are posted to one background HandlerThread
 * that is created on first use; the lock guards that creation and the config check. Any failure,
 * whether in scheduling or sending, is swallowed, and the response is not examined.
 */
package com.elvovia.ad;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.elvovia.ad.internal.media_config.MediaConfig;

import java.util.HashMap;
import java.util.Map;

class Logger {
    private static final String TAG = "com.elvovia.ad.bf";
    private static HandlerThread handlerThread;
    private static Handler handler;
    private static final Object lock = new Object();

    static void logMessage(String message) {
        Map<String, String> params = new HashMap<String, String>();
        // Warnings go under "wa"; reportError instead sends the exception's text under "err" and
        // its stack trace under "st".
        params.put("wa", message);
        submitReport(params);
    }

    static void reportError(Throwable t) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("err", t.toString());
        params.put("st", Log.getStackTraceString(t));
        submitReport(params);
    }

    private static void submitReport(final Map<String, String> params) {
        synchronized (lock) {
            MediaConfig mediaConfig = AdManager.getInstance().config.adStore.getMediaConfig();
            // Without a media config, for example before the first sync, reports are dropped.
            if (mediaConfig == null || ! mediaConfig.errorReportingEnabled) {
                return;
            }
            try {
                // The thread and handler are built once and then reused, so reports are sent one
                // at a time in the order they were submitted.
                if (handlerThread == null) {
                    handlerThread = new HandlerThread(TAG);
                    handlerThread.start();
                }
                if (handler == null) {
                    handler = new Handler(handlerThread.getLooper());
                }
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            // The URL and body are built on the background thread when the report
                            // runs, not when it is submitted.
                            AdConfig adConfig = AdManager.getInstance().config;
                            final String url = adConfig.urlBuilder.buildErrorReportUrl();
                            final String body = adConfig.urlBuilder.buildErrorReportBody(params);
                            final ResourceData response = adConfig.httpFetcher.fetch(url, body);
                            if (! response.hasPayload) {
                                return;
                            }
                        } catch (Throwable t) {
                            // IGNORE
                        }

                    }
                });
            } catch (Throwable t) {
                // IGNORE
            }
        }
    }
}
