/*
 * Writes debug messages to Android's log under one fixed tag and holds no state.
 */
package com.elvovia.ad.internal.logger;

import android.util.Log;

/**
 * Debug log of the ad controllers and their beacon bindings.
 */
public final class Logger {
    private static final String TAG = "ElvoviaAd";

    public void log(String message) {
        Log.d(TAG, message);
    }
}
