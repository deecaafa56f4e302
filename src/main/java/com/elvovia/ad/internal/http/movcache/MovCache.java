/*
 * Runs movie downloads on its own HandlerThread, separate from AuxCache's, so movies and other
 * files download side by side while each kind runs in posting order. Both Runnables end in
 * cacheMovie. It skips ads without a movie and movies that are already cached, and it skips every
 * download once the directory has reached config.maxBytes.
 */
package com.elvovia.ad.internal.http.movcache;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.cache.AdCache;
import com.elvovia.ad.internal.media_config.MediaConfig;

import java.util.List;

/**
 * Downloads the ads' movie files into the ad cache, one at a time on its own thread: post
 * DownloadAds (ads of a sync) or DownloadLoadedAd (a loaded ad) to handler. A runnable posted after
 * them runs once their downloads have finished.
 */
public final class MovCache {
    public final Handler handler;
    /** Set from the media config; no new movie is downloaded once the cache holds maxBytes. */
    @Nullable
    public MediaConfig.MovieCacheConfig config;
    private final AdCache adCache;

    public MovCache(AdCache adCache) {
        HandlerThread thread = new HandlerThread("MovCache");
        thread.start();
        this.handler = new Handler(thread.getLooper());
        this.adCache = adCache;
    }

    void cacheMovie(Ad ad) {
        if (ad.movieResource == null || adCache.getEntry(ad.movieResource).isReady()) {
            return;
        }
        // Copied to a local, so the null check and the read of maxBytes use the same object.
        MediaConfig.MovieCacheConfig currentConfig = this.config;
        // A null config means no limit. totalBytes counts the whole directory, images and partial
        // files included, and a running download is not stopped partway; with maxBytes at 100 MB
        // and 90 MB in use, a 50 MB movie still downloads and the directory grows to 140 MB.
        if (currentConfig != null && adCache.cacheFiles.totalBytes() >= currentConfig.maxBytes) {
            return;
        }
        adCache.cacheFiles.download(ad.movieResource);
    }

    /**
     * Downloads the movies of the ads a sync stored.
     */
    public static final class DownloadAds implements Runnable {
        private final MovCache movCache;
        private final List<Ad> ads;

        public DownloadAds(MovCache movCache, List<Ad> ads) {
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

    /**
     * Downloads the movie of an ad handed out straight from an ad check.
     */
    public static final class DownloadLoadedAd implements Runnable {
        private final MovCache movCache;
        private final LoadedAd loadedAd;

        public DownloadLoadedAd(MovCache movCache, LoadedAd loadedAd) {
            this.movCache = movCache;
            this.loadedAd = loadedAd;
        }

        @Override
        public void run() {
            movCache.cacheMovie(loadedAd.ad);
        }
    }
}
