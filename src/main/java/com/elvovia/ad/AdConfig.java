/*
 * Bundles the parts that AdManager.initialize builds once, so that ad controllers and views reach
 * all of them through one object. Every field is final and set only in the constructor.
 * buildRedirectUrl passes its work on to the UrlBuilder.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.cache.AdCache;
import com.elvovia.ad.internal.cache.AssetCache;
import com.elvovia.ad.internal.http.movcache.MovCache;
import com.elvovia.ad.internal.util.Clock;

/**
 * The parts of the running library that ad controllers and views reach through
 * AdManager.getInstance().config.
 */
final class AdConfig {
    final FiveAdConfig settings;
    final com.elvovia.ad.internal.logger.Logger logger;
    final AdStore adStore;
    final AdLoader adLoader;
    final AssetCache assetCache;
    /**
     * Whether clicks open in the in-app browser (AdManager.openInternalBrowser).
     */
    final boolean useInternalBrowser;
    final MovCache movCache;
    final CacheEntryReleaser cacheEntryReleaser;
    final AdCache adCache;
    /**
     * The same Clock instance that initialize gives the task pools and the loader.
     */
    final Clock clock;
    final AdDataStore adDataStore;
    final UrlBuilder urlBuilder;
    final AdResourceFetcher httpFetcher;

    /**
     * Each argument maps to one field. initialize passes its AdManagerImpl as adStore and the same
     * HttpFetcher it gives the loader as httpFetcher.
     */
    AdConfig(FiveAdConfig settings, com.elvovia.ad.internal.logger.Logger logger, AdStore adStore,
             AdLoader adLoader, AssetCache assetCache, boolean useInternalBrowser, MovCache movCache,
             CacheEntryReleaser cacheEntryReleaser, AdCache adCache, Clock clock,
             AdDataStore adDataStore, UrlBuilder urlBuilder, AdResourceFetcher httpFetcher) {
        this.settings = settings;
        this.logger = logger;
        this.adStore = adStore;
        this.adLoader = adLoader;
        this.assetCache = assetCache;
        this.useInternalBrowser = useInternalBrowser;
        this.movCache = movCache;
        this.cacheEntryReleaser = cacheEntryReleaser;
        this.adCache = adCache;
        this.clock = clock;
        this.adDataStore = adDataStore;
        this.urlBuilder = urlBuilder;
        this.httpFetcher = httpFetcher;
    }

    /**
     * This Beacon is the one from internal.beacon, not the internal.ad.Beacon used by AdStore and
     * FileAdRepository.
     */
    String buildRedirectUrl(Beacon beacon) {
        return this.urlBuilder.buildRedirectUrl(beacon);
    }
}
