package com.elvovia.ad.internal.http.movcache;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.cache.AdCache;
import com.elvovia.ad.internal.media_config.MediaConfig;

/**
 * Downloads the ads' movie files into the ad cache, one at a time on its own thread: post
 * MovCache$1 (ads of a sync) or MovCache$2 (a loaded ad) to handler. A runnable posted after them
 * runs once their downloads have finished.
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
        MediaConfig.MovieCacheConfig currentConfig = this.config;
        if (currentConfig != null && adCache.cacheFiles.totalBytes() >= currentConfig.maxBytes) {
            return;
        }
        adCache.cacheFiles.download(ad.movieResource);
    }
}
