package com.elvovia.ad.internal.http.auxcache;

import com.elvovia.ad.internal.ad.Ad;

import java.util.List;

/**
 * Downloads the files of the ads a sync stored.
 */
public final class AuxCache$1 implements Runnable {
    private final AuxCache auxCache;
    private final List<Ad> ads;

    public AuxCache$1(AuxCache auxCache, List<Ad> ads) {
        this.auxCache = auxCache;
        this.ads = ads;
    }

    @Override
    public void run() {
        for (Ad ad : ads) {
            auxCache.cacheResources(ad);
        }
    }
}
