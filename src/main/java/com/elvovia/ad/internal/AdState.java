/*
 * Holds the stored ads together with their next playable times and beacon lists, and answers which
 * ads can play now. Impl keeps the list and maps it is given and returns them as they are.
 * getPlayableAds passes each ad through two filter checks and then checks that all its cache
 * entries are ready.
 */
package com.elvovia.ad.internal;

import android.support.annotation.Nullable;

import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad.Beacon;
import com.elvovia.ad.internal.cache.AdCache;
import com.elvovia.ad.internal.cache.CacheEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The stored ads with their next playable times and tracking-URL lists. A state is never edited;
 * a change publishes a new one.
 */
public interface AdState {
    List<Ad> getAds();

    /** The next playable time of each ad that has one. */
    Map<AdId, Long> getPresentTimes();

    @Nullable
    Map<String, List<Beacon>> getBeacons();

    /** The ads that may be shown for the slot and format at now, with all their files cached. */
    List<Ad> getPlayableAds(String slotId, FiveAdFormat format, long now);

    final class Impl implements AdState {
        private final List<Ad> ads;
        private final Map<AdId, Long> presentTimes;
        @Nullable
        private final Map<String, List<Beacon>> beacons;
        private final AdCache cache;
        private final AdFilter filter;

        public Impl(List<Ad> ads, Map<AdId, Long> presentTimes, @Nullable Map<String, List<Beacon>> beacons, AdCache cache, AdFilter filter) {
            this.ads = ads;
            this.presentTimes = presentTimes;
            this.beacons = beacons;
            this.cache = cache;
            this.filter = filter;
        }

        @Override
        public List<Ad> getAds() {
            // Returns the stored list itself, not a copy.
            return ads;
        }

        @Override
        public Map<AdId, Long> getPresentTimes() {
            return presentTimes;
        }

        @Override
        @Nullable
        public Map<String, List<Beacon>> getBeacons() {
            return beacons;
        }

        @Override
        public List<Ad> getPlayableAds(String slotId, FiveAdFormat format, long now) {
            List<Ad> result = new ArrayList<>();
            // The result keeps the order of the stored ads.
            for (Ad ad : ads) {
                // An ad is playable from its next playable time on; without one, at once.
                Long playableTime = presentTimes.get(ad.adId);
                // Both filter checks must pass, and the cache check runs last, so cache entries
                // are read only for ads the filter accepts. For an ad with a stored time T, the
                // second check is called with T and now.
                if (filter.isEligibleAt(ad, slotId, format, now)
                        && filter.isEligibleAtTime(ad, slotId, format, playableTime == null ? now : playableTime, now)
                        && isCached(ad)) {
                    result.add(ad);
                }
            }
            return result;
        }

        private boolean isCached(Ad ad) {
            // An ad with no cache entries counts as cached, since the loop finds nothing that is
            // not ready.
            for (CacheEntry entry : cache.getCacheEntries(ad)) {
                if (!entry.isReady()) {
                    return false;
                }
            }
            return true;
        }
    }
}
