/*
 * The list of LoadedAds only grows during a run. Every method holds the pool's lock, so ads can be
 * added and read from different threads. getAds and getImpressionCount scan the whole list on each
 * call.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.ad.Ad;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every LoadedAd handed out in this run. The ads of those not closed yet count as in use, and
 * impressions are counted from all of them.
 */
final class AdPool {
    private final List<LoadedAd> loadedAds = new ArrayList<>();

    synchronized void add(LoadedAd loadedAd) {
        this.loadedAds.add(loadedAd);
    }

    /**
     * @return the ads of the LoadedAds not closed yet, in a new set the caller may change
     */
    synchronized Set<Ad> getAds() {
        Set<Ad> ads = new HashSet<>();
        for (LoadedAd loadedAd : this.loadedAds) {
            // Closed instances are left out. The HashSet also merges instances whose Ads are
            // equal.
            if (!loadedAd.closed) {
                ads.add(loadedAd.ad);
            }
        }
        return ads;
    }

    /**
     * Counts the handed-out instances of the ad that have made an impression.
     */
    synchronized int getImpressionCount(Ad ad) {
        int count = 0;
        for (LoadedAd loadedAd : this.loadedAds) {
            // Matches by adId rather than by object, so every handed-out instance of one ad
            // counts. An impressionTime of 0 means no impression yet; three instances of which two
            // have one give 2.
            if (loadedAd.ad.adId.equals(ad.adId) && loadedAd.impressionTime != 0) {
                count++;
            }
        }
        return count;
    }
}
