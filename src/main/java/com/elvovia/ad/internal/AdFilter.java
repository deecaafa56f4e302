/*
 * Declares the rules that decide whether a slot may be served and whether an ad is live or
 * eligible for a slot and format, optionally at a given time. AdState calls isEligibleAtTime with
 * the ad's playable time and with now as the expected check time.
 */
package com.elvovia.ad.internal;

import android.support.annotation.Nullable;

import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.media_config.MediaConfig;

public interface AdFilter {
    /** Null when the slot may be served, otherwise the reason. */
    @Nullable
    AdErrorCode checkSlot(String slotId, FiveAdFormat format, MediaConfig mediaConfig);

    boolean isLive(Ad ad, long unixTimeMillis);

    boolean isEligible(Ad ad, String slotId, FiveAdFormat format);

    boolean isEligibleAt(Ad ad, String slotId, FiveAdFormat format, long currentTime);

    boolean isEligibleAtTime(Ad ad, String slotId, FiveAdFormat format, long currentTime, long expectedCheckTime);
}
