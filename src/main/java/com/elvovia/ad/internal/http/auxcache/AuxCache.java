/*
 * Runs the downloads of ads' non-movie resources on one HandlerThread, which the constructor
 * starts. The two Runnables differ only in where the ads come from, a list or a single LoadedAd,
 * and both call cacheResources, which asks CacheFiles to download each resource. The looper runs
 * posted tasks one after another, so two posts never download at the same time.
 */
package com.elvovia.ad.internal.http.auxcache;

import android.os.Handler;
import android.os.HandlerThread;

import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.cache.AdCache;

import java.util.List;

/**
 * Downloads the ads' images and other non-movie files into the ad cache, one at a time on its own
 * thread: post DownloadAds (ads of a sync) or DownloadLoadedAd (a loaded ad) to handler.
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
            // The result is ignored: a failed file is simply missing, and a later post tries it
            // again because download skips only files that already exist.
            adCache.cacheFiles.download(resource);
        }
    }

    /**
     * Downloads the files of the ads a sync stored.
     */
    public static final class DownloadAds implements Runnable {
        private final AuxCache auxCache;
        private final List<Ad> ads;

        public DownloadAds(AuxCache auxCache, List<Ad> ads) {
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

    /**
     * Downloads the files of an ad handed out straight from an ad check.
     */
    public static final class DownloadLoadedAd implements Runnable {
        private final AuxCache auxCache;
        private final LoadedAd loadedAd;

        public DownloadLoadedAd(AuxCache auxCache, LoadedAd loadedAd) {
            this.auxCache = auxCache;
            this.loadedAd = loadedAd;
        }

        @Override
        public void run() {
            auxCache.cacheResources(loadedAd.ad);
        }
    }
}
