package com.elvovia.ad.internal.http.movcache;

import com.elvovia.ad.internal.LoadedAd;

/**
 * Downloads the movie of an ad handed out straight from an ad check.
 */
public final class MovCache$2 implements Runnable {
    private final MovCache movCache;
    private final LoadedAd loadedAd;

    public MovCache$2(MovCache movCache, LoadedAd loadedAd) {
        this.movCache = movCache;
        this.loadedAd = loadedAd;
    }

    @Override
    public void run() {
        movCache.cacheMovie(loadedAd.ad);
    }
}
