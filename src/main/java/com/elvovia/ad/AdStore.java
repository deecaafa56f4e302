/*
 * Contract for the loaded ad state. The loader feeds it through updateAds, updateAdsAt and
 * removeAds, and ad loading goes through checkAd, loadAd and selectAd. Writes return an
 * AsyncResult, and reads that may have to wait return a ValueFuture.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdRequestInfo;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad.Beacon;
import com.elvovia.ad.internal.cache.CacheEntry;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.util.AsyncResult;
import com.elvovia.ad.internal.util.ValueFuture;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Holds the loaded ad state, chooses ads for requests and keeps the ad store and caches in step
 * with that state.
 */
interface AdStore {
    void checkAd(@NonNull AdLoader adLoader, @NonNull AdRequestInfo adRequestInfo, @NonNull AdLoadCallback callback);

    /**
     * The ads to remove are dropped in the same update. presentTimes is keyed by ad, and beacons
     * may be null.
     */
    AsyncResult updateAds(List<Ad> list, List<AdId> adIdsToRemove, Map<AdId, Long> presentTimes, @Nullable Map<String, List<Beacon>> beacons, MediaConfig mediaConfig);

    /**
     * Same as updateAds with nothing removed, except that it first sets the present time that gets
     * persisted.
     */
    AsyncResult updateAdsAt(List<Ad> list, Map<AdId, Long> presentTimes, @Nullable Map<String, List<Beacon>> beacons, MediaConfig mediaConfig, long presentTime);

    Collection<AdId> getAdIds();

    void setAdOptions(AdOptions adOptions);

    void lockAd(AdId adId);

    void removeAdsWithCacheFile(CacheEntry cacheEntry);

    /**
     * Never null. AdManager's cache callback passes this to AdCache.retainFiles, so a file missing
     * from it is not kept.
     */
    @NonNull
    Collection<String> getCacheFileNames();

    void loadAd(@NonNull AdRequestInfo adRequestInfo, @NonNull AdLoadCallback callback);

    void removeAds(Collection<AdId> adIdsToRemove);

    /**
     * When this is null or UNSPECIFIED, AdManager.isSoundEnabled falls back to the media config.
     */
    @Nullable
    AdOptions getAdOptions();

    @Nullable
    MediaConfig getMediaConfig();

    void setRefreshRequired();

    /**
     * Returns whether a refresh was flagged and clears the flag, so one setRefreshRequired is seen
     * by one caller.
     */
    boolean consumeRefreshRequired();

    /**
     * The future itself is never null, even when the ad is only known later.
     */
    @NonNull
    ValueFuture<Ad> selectAd(@NonNull AdRequestInfo requestInfo);
}
