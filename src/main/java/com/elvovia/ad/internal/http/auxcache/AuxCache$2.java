package com.elvovia.ad.internal.http.auxcache;

import com.elvovia.ad.internal.LoadedAd;

/**
 * Downloads the files of an ad handed out straight from an ad check.
 */
public final class AuxCache$2 implements Runnable {
    private final AuxCache auxCache;
    private final LoadedAd loadedAd;

    public AuxCache$2(AuxCache auxCache, LoadedAd loadedAd) {
        this.auxCache = auxCache;
        this.loadedAd = loadedAd;
    }

    @Override
    public void run() {
        auxCache.cacheResources(loadedAd.ad);
    }
}
