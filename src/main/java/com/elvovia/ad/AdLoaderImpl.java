/*
 * Loads, stores and syncs ads. initialize() restores cached ads, options and the ad set from the
 * repository, drops expired ads, seeds the store and only then starts the task queues. The other
 * methods enqueue background tasks and wake the workers: sync, beacon and error requests go to
 * taskQueue, and plain URLs go to retryQueue. checkAds instead runs on a new thread. Sync results
 * are merged into adStore. Failures are written to the shared status reference, and firstRequest
 * decides which cache callback follows a successful sync.
 */
package com.elvovia.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdCandidate;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdFilter;
import com.elvovia.ad.internal.AdRequestInfo;
import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.ResponseParser;
import com.elvovia.ad.internal.AdSetMetadata;
import com.elvovia.ad.internal.SyncInfo;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdCommand;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad_check.AdCheckCallback;
import com.elvovia.ad.internal.ad_check.AdCheckResult;
import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.exception.AdErrorException;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.util.AsyncResult;
import com.elvovia.ad.internal.util.Clock;
import com.elvovia.ad.internal.util.KeyValuePair;
import com.elvovia.ad.internal.util.ValueFuture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

final class AdLoaderImpl implements AdLoader {
    private static final String TAG = AdLoader.class.toString();
    private final UrlBuilder urlBuilder;
    private final ResponseParser responseParser;
    private final AdRepository cache;
    private final AdStore adStore;
    private final AdFilter expiryChecker;
    /**
     * Shared with the creator of this loader; initialize() replaces its value with the options
     * parsed from storage.
     */
    private final AtomicReference<AdOptions> currentConfig;
    private final AdResourceFetcher httpFetcher;
    private final TaskRunner taskQueue;
    /**
     * This may be the same object as taskQueue, which is why initialize() compares them before
     * starting it.
     */
    private final TaskRunner retryQueue;
    private final AdCacheCallback callbacks;
    /**
     * Holds the latest error code. It is set on storage failure and on failed sync attempts, and
     * nothing here clears it.
     */
    private final AtomicReference<AdErrorCode> status;
    private final com.elvovia.ad.internal.util.Clock clock;
    /**
     * Stays true until the first successful sync, which fires onFirstSync; later successful syncs
     * fire onCacheUpdated instead.
     */
    private boolean firstRequest = true;

    AdLoaderImpl(UrlBuilder urlBuilder,
                  ResponseParser responseParser,
                  AdRepository cache,
                  AdStore adStore,
                  AdFilter expiryChecker,
                  AtomicReference<AdOptions> currentConfig,
                  AdResourceFetcher httpFetcher,
                  TaskRunner taskQueue,
                  TaskRunner retryQueue,
                  AdCacheCallback callbacks,
                  AtomicReference<AdErrorCode> status,
                  Clock clock) {
        this.urlBuilder = urlBuilder;
        this.responseParser = responseParser;
        this.cache = cache;
        this.adStore = adStore;
        this.expiryChecker = expiryChecker;
        this.currentConfig = currentConfig;
        this.httpFetcher = httpFetcher;
        this.taskQueue = taskQueue;
        this.retryQueue = retryQueue;
        this.callbacks = callbacks;
        this.status = status;
        this.clock = clock;
    }

    /**
     * Prepares storage in a fixed order, each step running only if the previous ones succeeded:
     * create the folders, delete unfinished writes, load ads, load the saved options, load the ad
     * set, then restore the store. Any failure sets STORAGE_ERROR and leaves both queues unstarted.
     */
    @Override
    public final void initialize(Context context) {
        // A single timestamp is used for every expiry check in this pass, so all ads are judged
        // against the same moment.
        long t = System.currentTimeMillis();

        ValueFuture<Void> prepareResult = cache.createFolders();
        if (! prepareResult.succeeded) {
            prepareResult = AsyncResult.failure(prepareResult.error);
        } else {
            prepareResult = cache.deleteUnfinishedWrites();
            if (! prepareResult.succeeded) {
                prepareResult = AsyncResult.failure(prepareResult.error);
            } else {
                ValueFuture<List<com.elvovia.ad.internal.ad.Ad>> readAdListResult = cache.getAdList();
                if (! readAdListResult.succeeded) {
                    prepareResult = AsyncResult.failure(readAdListResult.error);
                } else {
                    List<com.elvovia.ad.internal.ad.Ad> adList = readAdListResult.value;
                    List<Ad> newAdList = new ArrayList<Ad>();
                    // A null ad list is treated as empty.
                    if (adList != null) {
                        for (Ad ad : adList) {
                            if (expiryChecker.isLive(ad, t)) {
                                newAdList.add(ad);
                            } else {
                                // Expired ads are deleted from the repository so later loads do
                                // not read them again.
                                cache.removeAd(ad);
                            }
                        }
                    }
                    ValueFuture<String> readOptionsResult = cache.loadOptions();
                    if (! readOptionsResult.succeeded) {
                        prepareResult = AsyncResult.failure(readOptionsResult.error);
                    } else {
                        String optionsText = readOptionsResult.value;
                        // The options go into the shared config before the ad set is read, so they
                        // stay set even if a later step fails.
                        AdOptions config = AdOptions.parse(optionsText);
                        currentConfig.set(config);
                        ValueFuture<KeyValuePair<Long, AdSetMetadata>> readAdSetResult = cache.loadAdSet();
                        if (! readAdSetResult.succeeded) {
                            prepareResult = AsyncResult.failure(readAdSetResult.error);
                        } else {
                            final KeyValuePair<Long, AdSetMetadata> savedAdSet = readAdSetResult.value;
                            // The saved pair's key is the time passed to updateAdsAt, and its
                            // value carries the present times, beacons and media config.
                            final Long presentTime = savedAdSet.key;
                            final AdSetMetadata adSet = savedAdSet.value;
                            prepareResult = adStore.updateAdsAt(
                                newAdList,
                                adSet.presentTimes,
                                adSet.beacons,
                                adSet.mediaConfig,
                                presentTime);

                            if (prepareResult.succeeded) {
                                prepareResult = AsyncResult.ok();
                            }
                        }
                    }
                }
            }
        }

        // This runs whether or not storage succeeded, so MoatBridge is initialised in both cases
        // with whatever media config the store holds.
        MediaConfig mediaConfig = adStore.getMediaConfig();
        boolean enableSound;
        // Sound is enabled only when every link of the chain is non-null and enabled is true; for
        // example, a config without a soundConfig gives false.
        if (mediaConfig == null || mediaConfig.playbackConfig == null ||
                mediaConfig.playbackConfig.soundConfig == null || ! mediaConfig.playbackConfig.soundConfig.enabled) {
            enableSound = false;
        } else {
            enableSound = true;
        }
        MoatBridge.initialize(context, enableSound);

        // On failure neither queue is started.
        if (! prepareResult.succeeded) {
            status.set(AdErrorCode.STORAGE_ERROR);
        } else {
            taskQueue.start();
            // Starting the same runner twice is avoided when both fields refer to one queue.
            if (taskQueue != retryQueue) retryQueue.start();
        }
    }
    @Override
    public final void startSync() {
        // Every enqueue is followed by notifyWorkers so a waiting worker picks up the new task.
        taskQueue.enqueue(new AdsSyncRequest());
        taskQueue.notifyWorkers();
    }

    @Override
    public final void sendBeacon(@NonNull Beacon beacon) {
        taskQueue.enqueue(new BeaconRequest(beacon));
        taskQueue.notifyWorkers();
    }

    @Override
    public final void sendRequest(
            final @NonNull AdRequestInfo requestInfo,
            final AdErrorCode error,
            final @Nullable String message,
            final @Nullable LoadedAd loadedAd,
            final @Nullable Boolean soundEnabled,
            final int position) {
        taskQueue.enqueue(new BackgroundTask(BackgroundTask.Type.REQUEST) {
            @Override
            final boolean execute() throws Exception {
                // The URL is built when the task runs, not when it is enqueued.
                final String url = urlBuilder.buildErrorUrl(requestInfo, error, loadedAd, position);
                // message becomes the POST body through string concatenation, so a null message
                // is sent as the text "null".
                final ResourceData r = httpFetcher.fetch(url, "" + message);
                // The task reports success only for a 200 response with a payload; anything else
                // returns false to the runner.
                return r.hasPayload && r.code == 200;
            }
        });
        taskQueue.notifyWorkers();
    }
    @Override
    public final void checkAds(
            final AdRequestInfo requestInfo,
            final List<AdCandidate> ads,
            final AdCheckCallback callbacks) {
        new Thread(new SafeRunnable() {
            @Override
            final void execute() {
                // This flag is set on the caller's object before the URL is built, and it stays
                // set after the call.
                requestInfo.forAdCheck = true;
                final String url = urlBuilder.buildAdCheckUrl(requestInfo, ads);
                final ResourceData r = httpFetcher.fetch(url);
                // fetch returns a payload-less result on any exception or non-http(s) URL, so this
                // branch covers connection failures.
                if (! r.hasPayload) {
                    callbacks.onError(AdErrorCode.NETWORK_CONNECTION_ERROR);
                    return;
                }
                // The 403 check comes before the generic 4xx check so that it maps to BAD_APP_ID.
                // For example, 404 gives NETWORK_CLIENT_ERROR and 503 gives NETWORK_SERVER_ERROR.
                if (r.code == 403) {
                    callbacks.onError(AdErrorCode.BAD_APP_ID);
                    return;
                }
                if (r.code / 100 == 5) {
                    callbacks.onError(AdErrorCode.NETWORK_SERVER_ERROR);
                    return;
                }
                if (r.code / 100 == 4) {
                    callbacks.onError(AdErrorCode.NETWORK_CLIENT_ERROR);
                    return;
                }
                final String text = r.getText();
                if (text == null) {
                    callbacks.onError(AdErrorCode.NETWORK_RESPONSE_ERROR);
                    return;
                }
                // An empty body means the server has no ad to offer.
                if (text.isEmpty()) {
                    callbacks.onError(AdErrorCode.NO_FILL);
                    return;
                }
                try {
                    // Parsing happens on this worker thread; errors are reported from here rather
                    // than from the main thread.
                    final AdCheckResult result = responseParser.parseAdCheckResponse(text);
                    // The ad's views are built from the answer, so it goes to the main thread.
                    new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
                        @Override
                        final void execute() {
                            callbacks.onCompleted(result);
                        }
                    });
                } catch (JSONException e) {
                    callbacks.onError(AdErrorCode.NETWORK_RESPONSE_ERROR);
                } catch (AdErrorException e) {
                    callbacks.onError(e.errorCode);
                }

            }
        }).start();
    }

    @Override
    public final void sendUrl(final String url) {
        // Unlike the other requests, plain URLs go to retryQueue.
        retryQueue.enqueue(new PlainUrlRequest(url));
        retryQueue.notifyWorkers();
    }

    /**
     * Base for GET tasks: a task succeeds only when the fetch returns a payload with status 200.
     */
    abstract class RequestTask extends BackgroundTask {
        @Override
        final boolean execute() throws Exception {

            final String url = buildUrl();
            final ResourceData r = httpFetcher.fetch(url);

            if (r.hasPayload && r.code == 200) {

                if (onSuccess != null) {
                    onSuccess.run();
                }
                return true;

            } else {
                return false;
            }

        }

        abstract String buildUrl();

        @Nullable
        private final Runnable onSuccess = null;

        RequestTask(BackgroundTask.Type kind) {
            super(kind);
        }
    }

    /**
     * Sends one beacon; whether a failure may be retried is decided by the beacon itself.
     */
    final class BeaconRequest extends RequestTask {
        @NonNull
        private final Beacon beacon;

        @Override
        final String buildUrl() {
            return urlBuilder.buildBeaconUrl(beacon);
        }

        BeaconRequest(@NonNull Beacon beacon) {
            super(BackgroundTask.Type.BEACON);
            this.beacon = beacon;
        }

        @Override
        final boolean isRetriable() {
            return beacon.retriable;
        }
    }
    /**
     * Fetches a URL exactly as given, with no builder involved.
     */
    final class PlainUrlRequest extends RequestTask {
        protected final String url;

        @Override
        final String buildUrl() {
            return url;
        }

        PlainUrlRequest(String url) {
            super(BackgroundTask.Type.PLAIN_URL);
            this.url = url;
        }
    }

    final class AdsSyncRequest extends BackgroundTask {
        /**
         * Maps the response the same way checkAds does, but returns the outcome as a future
         * instead of calling a callback.
         */
        private ValueFuture<SyncInfo> requestSync(Collection<AdId> adIds) {
            final String url = urlBuilder.buildSyncUrl(adIds);
            final ResourceData r = httpFetcher.fetch(url);
            if (! r.hasPayload) {
                return ValueFuture.failure(AdErrorCode.NETWORK_CONNECTION_ERROR);
            }
            if (r.code == 403) {
                return ValueFuture.failure(AdErrorCode.BAD_APP_ID);
            }
            if (r.code / 100 == 5) {
                return ValueFuture.failure(AdErrorCode.NETWORK_SERVER_ERROR);
            }
            if (r.code / 100 == 4) {
                return ValueFuture.failure(AdErrorCode.NETWORK_CLIENT_ERROR);
            }
            final String text = r.getText();
            if (text == null) {
                return ValueFuture.failure(AdErrorCode.NETWORK_RESPONSE_ERROR);
            }
            if (text.isEmpty()) {
                return ValueFuture.failure(AdErrorCode.NO_FILL);
            }
            try {
                final SyncInfo info = responseParser.parseSyncResponse(text);
                return ValueFuture.success(info);
            } catch (JSONException e) {
                return ValueFuture.failure(AdErrorCode.NETWORK_RESPONSE_ERROR);
            } catch (AdErrorException e) {
                return ValueFuture.failure(e.errorCode);
            }
        }

        @Override
        final boolean execute() throws Exception {
            // Makes up to two attempts. A failed request or store update moves on to the second
            // attempt. A successful pass that dropped expired ads also syncs again. For example,
            // if the first response holds one expired and two live ads, the two are stored and the
            // callback fires, then a second sync runs.
            for (int i = 0; i < 2; ++i) {
                // The ad ids are read again on each pass, so the second request reflects what the
                // first pass stored.
                final ValueFuture<SyncInfo> syncInfoResult = requestSync(adStore.getAdIds());
                if (! syncInfoResult.succeeded) {
                    // The error is recorded, and the loop moves on to the next attempt.
                    status.set(syncInfoResult.error.code);
                    continue;
                }
                final Map<AdId, Long> nextPlayableTimestampMap = new HashMap<>();
                final List<AdId> deletedIds = new ArrayList<>();
                final Map<String, List<com.elvovia.ad.internal.ad.Beacon>> beacons = new HashMap<>();
                final List<com.elvovia.ad.internal.ad.Ad> adList = new ArrayList<Ad>();
                final SyncInfo syncInfo = syncInfoResult.value;
                // Commands of any other type are ignored. Repeated timestamp commands for one ad
                // keep the last value.
                if (syncInfo.commands != null) {
                    for (AdCommand entry : syncInfo.commands) {
                        if (entry.type == AdCommand.Type.SET_NEXT_PLAYABLE_TIMESTAMP_MS) {
                            nextPlayableTimestampMap.put(entry.adId, entry.timestamp);
                        } else if (entry.type == AdCommand.Type.DELETE) {
                            deletedIds.add(entry.adId);
                        }
                    }
                }
                if (syncInfo.beacons != null) {
                    for (Map.Entry<String, List<com.elvovia.ad.internal.ad.Beacon>> entry : syncInfo.beacons.entrySet()) {
                        beacons.put(entry.getKey(), entry.getValue());
                    }
                }
                final Clock clock = AdLoaderImpl.this.clock;
                final long t = System.currentTimeMillis();
                boolean hasExpired = false;
                if (syncInfo.ads != null) {
                    for (Ad ad : syncInfo.ads) {
                        if (expiryChecker.isLive(ad, t)) {
                            adList.add(ad);
                        } else {
                            hasExpired = true;
                        }
                    }
                }
                // Only ads that were live at time t are stored, together with the deletions,
                // timestamps, beacons and media config from the response.
                final ValueFuture<?> updateResult = adStore.updateAds(
                        adList,
                        deletedIds,
                        nextPlayableTimestampMap,
                        beacons,
                        syncInfo.mediaConfig);

                if (! updateResult.succeeded) {
                    status.set(updateResult.error.code);
                    continue;
                }

                if (AdLoaderImpl.this.firstRequest) {
                    AdLoaderImpl.this.callbacks.onFirstSync();
                    firstRequest = false;
                } else {
                    AdLoaderImpl.this.callbacks.onCacheUpdated(AdLoaderImpl.this.adStore.getCacheFileNames());
                }
                // 期限切れの広告が含まれていた場合はもう一度同期する
                if (! hasExpired) {
                    return true;
                }
            }
            // Reached when both attempts failed, or when both contained expired ads even though
            // the store was updated.
            return false;

        }

        AdsSyncRequest() {
            super(BackgroundTask.Type.SYNC);
        }
    }
}
