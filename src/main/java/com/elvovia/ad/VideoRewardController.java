/*
 * Drives one rewarded-video ad slot. The constructor builds an AdController for VIDEO_REWARD from
 * the shared AdManager configuration and keeps that configuration's caches and stores. loadAd
 * starts a load with this object as listener. onAdLoaded checks that the ad has a full-screen
 * config for the slot, then wraps it in a BaseAdView attached to the controller. Listener and
 * sound calls pass straight through to the AdController.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.support.annotation.NonNull;

class VideoRewardController implements AdLoadListener {
    private static final FiveAdFormat FORMAT = FiveAdFormat.VIDEO_REWARD;
    private static final String TAG = VideoRewardController.class.getName();

    private final Activity activity;
    final AdController controller;
    private final CacheEntryReleaser requestFactory;
    private final com.elvovia.ad.internal.cache.AdCache adCache;
    private final com.elvovia.ad.internal.http.movcache.MovCache movieCache;
    private final com.elvovia.ad.internal.util.Clock utilities;
    private final AdDataStore videoConfig;
    private final com.elvovia.ad.internal.cache.AssetCache cache;
    private final com.elvovia.ad.internal.media_config.MediaConfig mediaConfigStore;

    /* package-local */ VideoRewardController(final Activity activity,
                                              final String zoneId) {
        this.activity = activity;

        // Every dependency is taken from the AdManager singleton's configuration at construction;
        // the fields keep those references from then on.
        AdConfig config = AdManager.getInstance().config;
        this.movieCache = config.movCache;
        this.requestFactory = config.cacheEntryReleaser;
        this.adCache = config.adCache;

        this.controller = new AdController(activity, config.logger, zoneId, VideoRewardController.FORMAT,
                null, config.adStore, config,
                config.adLoader, config.assetCache, config.useInternalBrowser);
        this.utilities = config.clock;
        this.videoConfig = config.adDataStore;
        this.cache = config.assetCache;
        this.mediaConfigStore = config.adStore.getMediaConfig();
    }

    /* package-local */ final void setListener(AdEvent listener) {
        this.controller.setListener(listener);
    }

    /* package-local */ final void applySound(boolean enabled) {
        this.controller.applySound(enabled);
    }

    @Override
    public final void onAdLoaded(@NonNull com.elvovia.ad.internal.LoadedAd loadedAd) {
        // Without a full-screen config for this slot, report an error.
        if (com.elvovia.ad.internal.ad.Ad.findConfig(loadedAd.ad, controller.slotId) == null) {
            this.controller.handleError(new com.elvovia.ad.internal.AdError(
                    com.elvovia.ad.internal.AdErrorCode.VIDEO_REWARD_CONTROLLER_NO_CONFIG), 0);
            return;
        }

        // Built with this activity and the shared caches, then handed to the controller, which
        // owns showing it.
        BaseAdView adController = BaseAdView.create(this.activity,
                this.requestFactory, this.adCache, loadedAd, this.movieCache,
                this.controller, this.videoConfig, this.cache,
                this.mediaConfigStore, true);
        controller.attachAdView(adController);
    }

    /* package-local */ final void loadAd(final boolean checkAdFirst) {
        // checkAdFirst is passed through unchanged; this object receives onAdLoaded when the load
        // succeeds.
        controller.load(checkAdFirst, VideoRewardController.this);
    }
}
