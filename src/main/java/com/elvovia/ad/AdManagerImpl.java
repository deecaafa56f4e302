/*
 * Keeps the current ad state and media config in memory, picks ads for requests, and applies
 * updates and removals before saving them through the repository. Writers copy the state under
 * lock and build a new AdState.Impl outside it. They publish only if lastUpdateMillis still
 * matches what they read, and retry otherwise. Every published state is also added to
 * adStateHolder, and each LoadedAd handed out goes into adPool. getCacheFileNames combines both,
 * so it still lists files of ads that have been replaced. Cache downloads are posted to the aux
 * and movie cache handlers, and persistence runs on the caller's thread after publishing.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdCandidate;
import com.elvovia.ad.internal.AdChooser;
import com.elvovia.ad.internal.AdContext;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdFilter;
import com.elvovia.ad.internal.AdRequestInfo;
import com.elvovia.ad.internal.AdSetMetadata;
import com.elvovia.ad.internal.AdState;
import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad.Beacon;
import com.elvovia.ad.internal.ad_check.AdCheckCallback;
import com.elvovia.ad.internal.ad_check.AdCheckResult;
import com.elvovia.ad.internal.cache.AdCache;
import com.elvovia.ad.internal.cache.CacheEntry;
import com.elvovia.ad.internal.http.auxcache.AuxCache;
import com.elvovia.ad.internal.http.movcache.MovCache;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.MediaSlotConfig;
import com.elvovia.ad.internal.util.AsyncResult;
import com.elvovia.ad.internal.util.ValueFuture;
import com.elvovia.ad.internal.util.ViewSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class AdManagerImpl implements AdStore {
    private final AdRepository repository;
    private final AdCache cacheManager;
    private final AdTracker adTracker;
    private final AdPool adPool;
    private final AdFilter selector;
    private final TaskRunner taskRunner;
    /**
     * Shared reference supplied by the constructor; setAdOptions writes it and getAdOptions reads
     * it without taking the lock.
     */
    private final AtomicReference<AdOptions> adOptions;
    private final AuxCache auxCache;
    private final MovCache movieCache;
    private final AdChooser adChooser;
    /**
     * Guards adState, adStateHolder, lastUpdateMillis and presentTime. It also guards the publish
     * of mediaConfig, so that it changes together with adState.
     */
    private final Object lock = new Object();
    private final static String TAG = AdStore.class.toString();
    @Nullable
    private MediaConfig mediaConfig;
    /**
     * Set by setRefreshRequired and cleared by consumeRefreshRequired with getAndSet. Any number
     * of sets before one consume are reported as a single true.
     */
    private final AtomicBoolean refreshRequired = new AtomicBoolean(false);

    /**
     * Replaced as a whole on each publish and never changed in place here. Readers copy the
     * reference or its contents under the lock and then work outside it.
     */
    private AdState adState;
    /**
     * Receives the initial state and every state published by removeAds and updateAds, though not
     * the states built by lockAd. getAllAds reads all of them.
     */
    private ViewSet<AdState> adStateHolder;
    /**
     * Acts as a version stamp: removeAds and updateAds retry when it changed between their read
     * and their publish. lockAd moves it too.
     */
    private long lastUpdateMillis = 0L;
    /**
     * updateAds reads this as previousPresentTime and then overwrites it with its publish time.
     * updateAdsAt sets it beforehand so that its own value is the one saved.
     */
    private long presentTime = 0L;

    @Override
    public void loadAd(@NonNull final AdRequestInfo adRequestInfo, @NonNull AdLoadCallback callback) {
        // Selection is synchronous. On success the ad is wrapped and registered in adPool before
        // the callback sees it; on failure only the error code is passed on.
        ValueFuture<Ad> selectAdResult = selectAd(adRequestInfo);
        if (selectAdResult.succeeded) {
            callback.onLoaded(createAdInstance(selectAdResult.value, adRequestInfo.format));
            return;
        }
        callback.onError(selectAdResult.error.code);
    }

    @Override
    public void checkAd(@NonNull final AdLoader adLoader, @NonNull final AdRequestInfo adRequestInfo, @NonNull final AdLoadCallback callback) {
        // Takes the state and config snapshot once, so the slot search, the candidate list and the
        // later callback all work on the same view even if a publish happens meanwhile.
        AdContext adContext = createAdContext(adRequestInfo);
        long now = System.currentTimeMillis();
        MediaConfig currentMediaConfig = adContext.getMediaConfig();
        if (currentMediaConfig == null) {
            callback.onError(AdErrorCode.AD_CHECK_ERROR_MEDIA_CONFIG_NOT_FOUND);
            return;
        }
        MediaSlotConfig slotConfig = null;
        // Linear search by slotId, and the first matching slot wins.
        Iterator<MediaSlotConfig> it = currentMediaConfig.slots.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            MediaSlotConfig config = it.next();
            if (config.slotId.equals(adRequestInfo.slotId)) {
                slotConfig = config;
                break;
            }
        }
        // A missing slot is an error. A slot without ad check falls back to local selection
        // through loadAd. Otherwise the loader decides using the local candidates.
        if (slotConfig == null) {
            callback.onError(AdErrorCode.AD_CHECK_ERROR_SLOT_CONFIG_NOT_FOUND);
        } else if (!slotConfig.useAdCheck) {
            loadAd(adRequestInfo, callback);
        } else {
            // The candidates are computed at the same instant as the context. The same list is
            // searched again in the callback to resolve SHOW_CACHED_AD, so only an ad that was
            // offered to the loader can be chosen.
            final List<AdCandidate> entries = adContext.getCandidates(now);
            adLoader.checkAds(adRequestInfo, entries, new AdCheckCallback() {
                                @Override
                                public void onCompleted(@NonNull AdCheckResult result) {
                                    switch (result.action) {
                                        case SHOW_NEW_AD:
                                            Ad freshAd = result.ad;
                                            // A fresh ad from the server must still pass the same
                                            // eligibility check for this slot and format as a
                                            // local ad does.
                                            if (!AdManagerImpl.this.selector.isEligible(freshAd, adRequestInfo.slotId, adRequestInfo.format)) {
                                                callback.onError(AdErrorCode.AD_CHECK_ERROR_SELECTED_FRESH_AD_CANNOT_BE_LOADED);
                                                return;
                                            }
                                            LoadedAd actualAd = AdManagerImpl.this.createAdInstance(freshAd, adRequestInfo.format);
                                            // The fresh ad is tracked and its downloads are queued
                                            // before onLoaded runs. The callback does not wait for
                                            // the downloads to finish.
                                            AdManagerImpl.this.adTracker.track(freshAd);
                                            auxCache.handler.post(new AuxCache.DownloadLoadedAd(auxCache, actualAd));
                                            movieCache.handler.post(new MovCache.DownloadLoadedAd(movieCache, actualAd));
                                            callback.onLoaded(actualAd);
                                            return;
                                        case SHOW_CACHED_AD:
                                            AdId selectedAdId = result.adId;
                                            Ad selectedCachedAd = null;
                                            // Matches by adId within the candidate list only; an
                                            // ad that sits in the state but was not a candidate
                                            // counts as not found.
                                            for (AdCandidate entry : entries) {
                                                Ad ad = entry.ad;
                                                if (selectedAdId.equals(ad.adId)) {
                                                    selectedCachedAd = ad;
                                                    break;
                                                }
                                            }
                                            if (selectedCachedAd == null) {
                                                callback.onError(AdErrorCode.AD_CHECK_ERROR_SELECTED_CACHED_AD_NOT_FOUND);
                                                return;
                                            } else if (!AdManagerImpl.this.selector.isEligible(selectedCachedAd, adRequestInfo.slotId, adRequestInfo.format)) {
                                                callback.onError(AdErrorCode.AD_CHECK_ERROR_SELECTED_CACHED_AD_CANNOT_BE_LOADED);
                                                return;
                                            } else {
                                                callback.onLoaded(AdManagerImpl.this.createAdInstance(selectedCachedAd, adRequestInfo.format));
                                                return;
                                            }
                                        case NOT_SHOW:
                                            callback.onError(AdErrorCode.AD_CHECK_ERROR_AD_CHECK_SERVER_RESPONDS_NOT_TO_SHOW_AD);
                                            return;
                                        // Any other action returns without calling either callback
                                        // method.
                                        default:
                                            return;
                                    }
                                }

                                @Override
                                public void onError(@NonNull AdErrorCode errorCode) {
                                    callback.onError(errorCode);
                                }
                            }
            );
        }
    }

    AdManagerImpl(AdRepository repository, AdCache cacheManager, AdTracker adTracker, AdPool adPool, AdFilter selector, TaskRunner taskRunner, AtomicReference<AdOptions> adOptions, AuxCache auxCache, MovCache movieCache, AdChooser adChooser) {
        this.repository = repository;
        this.cacheManager = cacheManager;
        this.adTracker = adTracker;
        this.adPool = adPool;
        this.selector = selector;
        this.taskRunner = taskRunner;
        this.adOptions = adOptions;
        this.auxCache = auxCache;
        this.movieCache = movieCache;
        this.adChooser = adChooser;
        // The version stamp starts at construction time, and the first publish compares against
        // this value.
        this.lastUpdateMillis = System.currentTimeMillis();
        // The initial empty state is also put in adStateHolder so that getAllAds sees it.
        this.adState = new AdState.Impl(new ArrayList<>(), new HashMap<>(), new HashMap<>(), cacheManager, selector);
        this.adStateHolder = new ViewSet<>();
        this.adStateHolder.add(this.adState);
    }

    /**
     * Every instance handed to callers goes through here, so adPool holds every loaded ad and
     * getAllAds can count its cache files.
     */
    private LoadedAd createAdInstance(Ad ad, FiveAdFormat format) {
        LoadedAd instance = new LoadedAd(ad, format);
        this.adPool.add(instance);
        return instance;
    }

    @NonNull
    private AdContext createAdContext(@NonNull AdRequestInfo adRequestInfo) {
        AdState currentAdState;
        MediaConfig currentMediaConfig;
        // State and config are read in one critical section so the context never pairs a state
        // with a config from a different publish.
        synchronized (this.lock) {
            currentAdState = this.adState;
            currentMediaConfig = this.mediaConfig;
        }
        return new AdContext.Impl(adRequestInfo, currentMediaConfig, currentAdState, this.selector);
    }

    @NonNull
    private Set<Ad> getAllAds() {
        List<AdState> adStates;
        synchronized (this.lock) {
            adStates = this.adStateHolder.toList();
        }
        Set<Ad> allAds = this.adPool.getAds();
        Iterator<AdState> it = adStates.iterator();
        while (true) {
            if (it.hasNext()) {
                allAds.addAll(it.next().getAds());
            } else {
                return allAds;
            }
        }
    }

    @Override
    @NonNull
    public ValueFuture<Ad> selectAd(AdRequestInfo adRequest) {
        return this.adChooser.choose(createAdContext(adRequest), System.currentTimeMillis());
    }

    @Override
    public Collection<AdId> getAdIds() {
        // Covers only the current state, not adPool or earlier states; ads sharing an id collapse
        // into one entry.
        Set<AdId> result = new HashSet<>();
        synchronized (this.lock) {
            for (Ad ad : this.adState.getAds()) {
                result.add(ad.adId);
            }
        }
        return result;
    }

    @Override
    public void setAdOptions(final AdOptions options) {
        this.taskRunner.enqueue(new BackgroundTask(BackgroundTask.Type.AD_CONFIG) {
            @Override
            final boolean execute() throws Exception {
                return AdManagerImpl.this.repository.saveOptions(options).succeeded;
            }
        });
        // The workers are woken right after enqueueing, and the new options become visible through
        // getAdOptions only after this point.
        this.taskRunner.notifyWorkers();
        this.adOptions.set(options);
    }

    @Override
    public void lockAd(AdId adId) {
        synchronized (this.lock) {
            Map<String, List<Beacon>> beacons = this.adState.getBeacons();
            ArrayList<Ad> adList = new ArrayList<>(this.adState.getAds());
            HashMap<AdId, Long> presentTimes = new HashMap<>(this.adState.getPresentTimes());
            // The fixed constant is stored even if adId is not among the current ads. The ad list
            // is copied and the beacons map is shared with the previous state.
            presentTimes.put(adId, 4102444800000L);
            // This state is not added to adStateHolder, unlike the states published by removeAds
            // and updateAds.
            this.adState = new AdState.Impl(adList, presentTimes, beacons, this.cacheManager, this.selector);
            // A writer that read the state before this lock publishes nothing and retries.
            this.lastUpdateMillis = System.currentTimeMillis();
        }
    }

    @Override
    public void removeAdsWithCacheFile(CacheEntry cacheEntry) {
        List<AdId> idsToRemove = new ArrayList<>();
        // Only the matching ids are collected under the lock. removeAds then reads the state
        // again, and any id already gone by then is simply skipped.
        synchronized (this.lock) {
            for (Ad ad : this.adState.getAds()) {
                if (ad.usesCacheFile(cacheEntry)) {
                    idsToRemove.add(ad.adId);
                }
            }
        }
        removeAds(idsToRemove);
    }

    @Override
    public void removeAds(Collection<AdId> idsToRemove) {
        List<Ad> removedAds;
        boolean updated;
        do {
            ArrayList<Ad> adList;
            HashMap<AdId, Long> presentTimes;
            Map<String, List<Beacon>> beacons;
            long target;
            synchronized (this.lock) {
                // The list and map are copied so that the state still published is never changed;
                // the beacons map is carried over unchanged.
                adList = new ArrayList<>(this.adState.getAds());
                presentTimes = new HashMap<>(this.adState.getPresentTimes());
                beacons = this.adState.getBeacons();
                target = this.lastUpdateMillis;
            }
            removedAds = new ArrayList<>();
            for (Ad adInList : adList) {
                if (idsToRemove.contains(adInList.adId)) {
                    removedAds.add(adInList);
                }
            }
            adList.removeAll(removedAds);
            // Present times are dropped for every requested id, including ids with no ad in the
            // list.
            for (AdId id : idsToRemove) {
                presentTimes.remove(id);
            }
            AdState newAdState = new AdState.Impl(adList, presentTimes, beacons, this.cacheManager, this.selector);
            long now = System.currentTimeMillis();
            updated = false;
            // 読み出し後に別スレッドが状態を更新していた場合はやり直す
            synchronized (this.lock) {
                // Example: the state is read with target 1000, then lockAd sets the stamp to 1005.
                // The check 1005 != 1000 fails, so the loop reads again and the lock entry is
                // removed as well if its id was requested.
                if (this.lastUpdateMillis == target) {
                    this.adState = newAdState;
                    this.adStateHolder.add(newAdState);
                    this.lastUpdateMillis = now;
                    updated = true;
                }
            }
        } while (!updated);
        // Runs outside the lock, after publishing, and only for ads found on the attempt that
        // succeeded.
        for (Ad ad : removedAds) {
            this.repository.removeAd(ad);
        }
    }

    @Override
    @Nullable
    public AdOptions getAdOptions() {
        return this.adOptions.get();
    }

    @Override
    @Nullable
    public MediaConfig getMediaConfig() {
        // Holds the config of the last successful updateAds publish, and null before any.
        return this.mediaConfig;
    }

    @Override
    public void setRefreshRequired() {
        this.refreshRequired.set(true);
    }

    @Override
    public boolean consumeRefreshRequired() {
        return this.refreshRequired.getAndSet(false);
    }

    @Override
    @NonNull
    public Collection<String> getCacheFileNames() {
        // Built from all ads, including pooled and earlier-state ones; a file shared by several
        // ads appears once.
        HashSet<String> cacheFileNames = new HashSet<>();
        for (Ad ad : getAllAds()) {
            for (CacheEntry cacheEntry : this.cacheManager.getCacheEntries(ad)) {
                cacheFileNames.add(cacheEntry.fileName);
            }
        }
        return cacheFileNames;
    }

    @Override
    public AsyncResult updateAds(List<Ad> list, List<AdId> adIdsToRemove, Map<AdId, Long> presentTimes, @Nullable Map<String, List<Beacon>> beacons, MediaConfig mediaConfig) {
        long previousPresentTime;
        List<Ad> removedAds;
        long now;
        boolean updated;
        do {
            List<Ad> adList;
            Map<AdId, Long> newPresentTimes;
            long target;
            synchronized (this.lock) {
                adList = new ArrayList<>(this.adState.getAds());
                newPresentTimes = new HashMap<>(this.adState.getPresentTimes());
                previousPresentTime = this.presentTime;
                target = this.lastUpdateMillis;
            }
            removedAds = new ArrayList<>();
            for (Ad ad : adList) {
                if (adIdsToRemove.contains(ad.adId)) {
                    removedAds.add(ad);
                }
            }
            adList.removeAll(removedAds);
            // New ads are added after the removal step, so an id that appears in both the removal
            // list and the new ads keeps its new ad.
            adList.addAll(list);
            // Incoming present times replace existing ones with the same id. The stale-id pass
            // below then drops entries for ids that are gone, including incoming ones that have no
            // ad.
            newPresentTimes.putAll(presentTimes);
            // 残った広告に対応しない表示時刻は取り除く
            Set<AdId> remainingIds = new HashSet<>();
            for (Ad ad : adList) {
                remainingIds.add(ad.adId);
            }
            List<AdId> staleIds = new ArrayList<>();
            for (AdId id : newPresentTimes.keySet()) {
                if (!remainingIds.contains(id)) {
                    staleIds.add(id);
                }
            }
            for (AdId id : staleIds) {
                newPresentTimes.remove(id);
            }
            // The given beacons replace the previous beacons as a whole and may be null; removeAds
            // and lockAd instead carry the old map over.
            AdState newAdState = new AdState.Impl(adList, newPresentTimes, beacons, this.cacheManager, this.selector);
            now = System.currentTimeMillis();
            updated = false;
            // 読み出し後に別スレッドが状態を更新していた場合はやり直す
            synchronized (this.lock) {
                if (this.lastUpdateMillis == target) {
                    this.lastUpdateMillis = now;
                    this.adState = newAdState;
                    this.adStateHolder.add(newAdState);
                    // Config and presentTime are published in the same critical section as the
                    // state, so createAdContext never sees a new state with an old config.
                    this.mediaConfig = mediaConfig;
                    this.presentTime = now;
                    updated = true;
                }
            }
        } while (!updated);
        // Tracking and download posting happen after publishing and cover only the new ads.
        // movieCache.config is assigned before its DownloadAds task is posted, and mediaConfig
        // must be non-null here.
        for (Ad ad : list) {
            this.adTracker.track(ad);
        }
        this.auxCache.handler.post(new AuxCache.DownloadAds(this.auxCache, list));
        this.movieCache.config = mediaConfig.movieCacheConfig;
        this.movieCache.handler.post(new MovCache.DownloadAds(this.movieCache, list));
        for (Ad ad : removedAds) {
            this.repository.removeAd(ad);
        }
        // Saving stops at the first failed ad and returns that result, so the later ads and the
        // ad-set metadata are not saved.
        for (Ad ad : list) {
            AsyncResult result = this.repository.saveAd(ad);
            if (!result.succeeded) {
                return result;
            }
        }
        // Only the incoming presentTimes are saved, not the merged map, stamped with the publish
        // time. After that the present time read at the start of the attempt is saved.
        AsyncResult result = this.repository.saveAdSet(new AdSetMetadata(presentTimes, beacons, mediaConfig), now);
        if (result.succeeded) {
            this.repository.savePresentTime(previousPresentTime);
            result = AsyncResult.ok();
        }
        if (!result.succeeded) {
            return result;
        }
        return AsyncResult.ok();
    }

    @Override
    public AsyncResult updateAdsAt(List<Ad> list, Map<AdId, Long> presentTimes, @Nullable Map<String, List<Beacon>> beacons, MediaConfig mediaConfig, long presentTime) {
        // Set before updateAds so that it becomes previousPresentTime there and gets persisted.
        // With no other update in between, presentTime = 5000 saves 5000, and memory then holds
        // the publish time.
        synchronized (this.lock) {
            this.presentTime = presentTime;
        }
        // An empty removal list means nothing is removed; updateAds only adds, merges and drops
        // present times without ads.
        AsyncResult result = updateAds(list, new ArrayList<AdId>(), presentTimes, beacons, mediaConfig);
        if (!result.succeeded) {
            return result;
        }
        return AsyncResult.ok();
    }
}
