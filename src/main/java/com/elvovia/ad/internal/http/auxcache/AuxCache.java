package com.elvovia.ad.internal.http.auxcache;

import android.os.Handler;
import android.os.HandlerThread;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.cache.AdCache;

/**
 * Downloads the ads' images and other non-movie files into the ad cache, one at a time on its own
 * thread: post AuxCache$1 (ads of a sync) or AuxCache$2 (a loaded ad) to handler.
 */
public final class AuxCache {
    public final Handler handler;
    private final AdCache adCache;

    public AuxCache(AdCache adCache) {
        HandlerThread thread = new HandlerThread("AuxCache");
        thread.start();
        this.handler = new Handler(thread.getLooper());
        this.adCache = adCache;
    }

    void cacheResources(Ad ad) {
        for (AdResource resource : ad.auxResources) {
            adCache.cacheFiles.download(resource);
        }
    }
}
