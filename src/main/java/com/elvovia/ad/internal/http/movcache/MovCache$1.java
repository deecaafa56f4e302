package com.elvovia.ad.internal.http.movcache;

import com.elvovia.ad.internal.ad.Ad;

import java.util.List;

/**
 * Downloads the movies of the ads a sync stored.
 */
public final class MovCache$1 implements Runnable {
    private final MovCache movCache;
    private final List<Ad> ads;

    public MovCache$1(MovCache movCache, List<Ad> ads) {
        this.movCache = movCache;
        this.ads = ads;
    }

    @Override
    public void run() {
        for (Ad ad : ads) {
            movCache.cacheMovie(ad);
        }
    }
}
