/*
 * Pairs a parsed Ad with the format it was handed out for. It also carries two flags that are
 * written when the ad is shown and closed, and read by other code.
 */
package com.elvovia.ad.internal;

import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.internal.ad.Ad;

/**
 * An ad handed out for one format. The ad pool reads impressionTime (0 until the impression) to
 * count impressions, and closed to stop keeping the ad's cache files.
 */
public final class LoadedAd {
    public final Ad ad;
    public final FiveAdFormat format;
    /**
     * Volatile, so a write on one thread is seen by readers on another thread without locking.
     */
    public volatile long impressionTime;
    public volatile boolean closed;

    public LoadedAd(Ad ad, FiveAdFormat format) {
        this.ad = ad;
        this.format = format;
    }

    public void setImpressionTime(long time) {
        this.impressionTime = time;
    }

    public void onClosed() {
        this.closed = true;
    }
}
