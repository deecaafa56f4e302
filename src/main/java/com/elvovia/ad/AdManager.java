/*
 * Holds the single library instance, which initialize builds under a lock. It creates the caches,
 * file repository, pools, tracker, eligibility checker, AdManagerImpl and loader, and sets their
 * back-references before anything can use them. Only then does it publish the instance and start
 * the loader. Other classes read these parts through config. The instance also posts work to the
 * main thread, either as one replaceable pending task or to open a clicked URL. getInstance
 * returns null until initialize has run.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdChooser;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.ResponseParser;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.cache.AdCache;
import com.elvovia.ad.internal.cache.AssetCache;
import com.elvovia.ad.internal.http.auxcache.AuxCache;
import com.elvovia.ad.internal.http.movcache.MovCache;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.util.Clock;
import com.elvovia.ad.internal.view.InAppBrowser;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The running library. The app starts it once with initialize; ad classes reach it through
 * getInstance.
 */
public final class AdManager {
    private static final Object lock = new Object();
    /**
     * volatile because getInstance reads it without the lock, and it must see the fully built
     * manager that initialize assigns.
     */
    private static volatile AdManager instance;

    final AdConfig config;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one task; a newer setPendingTask overwrites an older one that has not run yet.
     */
    private final AtomicReference<Runnable> pendingTask = new AtomicReference<>();
    /**
     * The context each slot's ad was last created with: the in-app browser opens over it.
     */
    final Map<String, WeakReference<Context>> slotContexts = new ConcurrentHashMap<>();

    private AdManager(Context context, AdConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Starts the library; calls after the first do nothing. Creates and joins every part,
     * restores the store, starts the task queues and runs the first sync.
     */
    public static void initialize(Context context, FiveAdConfig settings) {
        synchronized (lock) {
            // Checked inside the lock, so two concurrent calls cannot both build the library.
            if (instance != null) {
                return;
            }
            // The application context: MoatBridge needs an Application.
            final Context app = context.getApplicationContext();
            DeviceInfo deviceInfo = new DeviceInfo(app);
            Clock clock = new Clock();
            UrlBuilder urlBuilder = new UrlBuilder(settings, deviceInfo);
            ResponseParser responseParser = new ResponseParser();
            HttpFetcher httpFetcher = new HttpFetcher(app);
            // The ad repository's files go under filesDir/com.elvovia.ad.
            AdRepository repository = new FileAdRepository(new File(app.getFilesDir(), "com.elvovia.ad"));
            final AdCache adCache = new AdCache(app);
            AssetCache assetCache = new AssetCache(adCache);
            AuxCache auxCache = new AuxCache(adCache);
            MovCache movCache = new MovCache(adCache);
            AdPool adPool = new AdPool();
            // The eligibility checker shares adCache and adPool with AdManagerImpl, so both see
            // the same cached files and handed-out ads.
            AdEligibilityChecker eligibilityChecker = new AdEligibilityChecker(app, settings, new Random(), adCache, adPool);
            AdTracker adTracker = new AdTracker();
            // Server requests and beacons go through one queue, tracking URLs through another.
            TaskRunner taskQueue = new RetryingTaskPool(1, clock);
            TaskRunner retryQueue = new RetryingTaskPool(1, clock);
            // One shared reference: AdManagerImpl and the loader read and replace the same ad
            // options.
            AtomicReference<AdOptions> adOptions = new AtomicReference<>();
            final AdManagerImpl adManager = new AdManagerImpl(repository, adCache, adTracker, adPool,
                    eligibilityChecker, taskQueue, adOptions, auxCache, movCache,
                    new AdChooser());
            // Back-references are assigned before startSync, so the tracker and releaser have a
            // store by the time work reaches them.
            adTracker.adStore = adManager;
            CacheEntryReleaser cacheEntryReleaser = new CacheEntryReleaser();
            cacheEntryReleaser.adStore = adManager;
            AdCacheCallback cacheCallback = new AdCacheCallback() {
                @Override
                public void onFirstSync() {
                    // After the first sync, the names in use come from the ad state itself; after
                    // that, the same pruning runs on each update.
                    onCacheUpdated(adManager.getCacheFileNames());
                }

                @Override
                public void onCacheUpdated(Collection<String> cacheFileNames) {
                    // Keeps only the named files in the cache, so a file that no ad lists is not
                    // kept.
                    adCache.retainFiles(cacheFileNames);
                }
            };
            AdLoader adLoader = new AdLoaderImpl(urlBuilder, responseParser, repository, adManager,
                    eligibilityChecker, adOptions, httpFetcher, taskQueue, retryQueue, cacheCallback,
                    new AtomicReference<AdErrorCode>(), clock);
            AdConfig config = new AdConfig(settings, new com.elvovia.ad.internal.logger.Logger(),
                    adManager, adLoader, assetCache, settings.useInternalBrowser, movCache, cacheEntryReleaser, adCache,
                    clock, new AdDataStore(), urlBuilder, httpFetcher);
            // Published after every part is built but before adLoader.initialize and startSync, so
            // code the loader starts can already reach getInstance.
            instance = new AdManager(app, config);
            adLoader.initialize(app);
            adLoader.startSync();
        }
    }

    static AdManager getInstance() {
        return instance;
    }

    /**
     * Runs the task on the main thread unless a later call replaced or cleared (null) it first.
     */
    void setPendingTask(@Nullable Runnable task) {
        // The task is stored before the post. With setPendingTask(A) and then setPendingTask(B)
        // before the main thread runs, the first post runs B and the second finds null, so A never
        // runs. Passing null cancels whatever is pending.
        this.pendingTask.set(task);
        if (task == null) {
            return;
        }
        this.mainHandler.post(new SafeRunnable() {
            @Override
            void execute() {
                // getAndSet(null) makes each stored task run at most once, even with several posts
                // queued.
                Runnable pending = pendingTask.getAndSet(null);
                if (pending != null) {
                    pending.run();
                }
            }
        });
    }

    /**
     * Opens the intent's URL in the in-app browser over the activity that shows the slot's ad, or
     * with the intent where there is no such activity or no WebView.
     */
    void openInternalBrowser(String slotId, final Intent intent) {
        // The slot's context is looked up on the caller's thread but resolved on the main thread,
        // where the activity may already be gone; slotContexts holds only weak references.
        final WeakReference<Context> slotContext = slotContexts.get(slotId);
        this.mainHandler.post(new SafeRunnable() {
            @Override
            void execute() {
                Context activity = slotContext != null ? slotContext.get() : null;
                if (activity != null && InAppBrowser.isAvailable(activity)) {
                    InAppBrowser.open(activity, intent.getDataString());
                } else {
                    // The fallback starts the intent from the application context that initialize
                    // stored.
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * The user's sound choice; without one, the media config's sound setting.
     */
    boolean isSoundEnabled() {
        AdOptions options = this.config.adStore.getAdOptions();
        // With options set to ENABLED this returns true and with DISABLED false. With UNSPECIFIED
        // or no options, the media config decides, and false is returned when it has no sound
        // config.
        if (options != null && options.soundEnabled != Ad.SoundSetting.UNSPECIFIED) {
            return options.soundEnabled == Ad.SoundSetting.ENABLED;
        }
        MediaConfig mediaConfig = this.config.adStore.getMediaConfig();
        return mediaConfig != null && mediaConfig.playbackConfig != null
                && mediaConfig.playbackConfig.soundConfig != null
                && mediaConfig.playbackConfig.soundConfig.enabled;
    }
}

