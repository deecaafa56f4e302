/*
 * Plain holder of an ad check's answer; readers switch on action and then read ad or adId, and
 * each of these may be null.
 */
package com.elvovia.ad.internal.ad_check;

import android.support.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;

/** An ad-check answer: show the new ad, show the cached ad adId, or show nothing. */
public class AdCheckResult {
    public Action action;
    /** For SHOW_NEW_AD. */
    @Nullable public Ad ad;
    /** For SHOW_CACHED_AD. */
    @Nullable public AdId adId;

    public enum Action {
        SHOW_NEW_AD,
        SHOW_CACHED_AD,
        NOT_SHOW
    }
}
