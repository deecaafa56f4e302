/*
 * Each binding watches one AdBeacon. advance is fed playback positions, setRatio is fed the latest
 * visible share, and resetPosition marks a break in playback. Once the counted time reaches the
 * threshold while the ratio holds, the callback runs once, and after that the binding ignores
 * every call.
 */
package com.elvovia.ad.internal.beacon;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad.beacon.AdBeacon;
import com.elvovia.ad.internal.logger.Logger;

/**
 * Fires one ad beacon once: when playback has gone on for its threshold while the visible ratio
 * stayed at or above its minimum. A drop below the minimum starts the count again; with a minimum
 * of 0 only play time counts.
 */
public final class BeaconBinding {

    public interface BeaconCallback {
        void onBeacon(long position, @NonNull AdBeacon beacon);
    }

    /**
     * A longer step between two positions is a seek, not playback, and is not counted.
     */
    private static final long MAX_STEP_MS = 1000;

    @NonNull
    private final Logger logger;
    @NonNull
    private final AdBeacon beacon;
    @NonNull
    private final BeaconCallback callback;
    @NonNull
    private final AdId adId;

    /**
     * -1 means there is no previous position, so the next advance only records a starting point.
     */
    private long lastPosition = -1;
    private long counted = 0;
    private double ratio = 0;
    private boolean fired = false;

    public BeaconBinding(@NonNull Logger logger, @NonNull AdBeacon beacon,
                         @NonNull BeaconCallback callback, @NonNull AdId adId) {
        this.logger = logger;
        this.beacon = beacon;
        this.callback = callback;
        this.adId = adId;
    }

    void advance(long position) {
        if (fired) {
            return;
        }
        // The ratio set before this call decides whether the step that just ended counts.
        final boolean holds = ratio >= beacon.minRatio;
        if (!holds) {
            counted = 0;
        } else if (lastPosition >= 0 && position > lastPosition && position - lastPosition <= MAX_STEP_MS) {
            counted += position - lastPosition;
        }
        lastPosition = position;
        // Fires on the first call where the count reaches the threshold; a threshold of 0 fires on
        // the first advance made while the ratio holds.
        if (holds && counted >= beacon.thresholdMs) {
            fired = true;
            logger.log("ad " + adId.campaignId + ":" + adId.creativeId + ": beacon reached at " + position + " ms");
            callback.onBeacon(position, beacon);
        }
    }

    void setRatio(double ratio) {
        this.ratio = ratio;
    }

    void resetPosition() {
        lastPosition = -1;
    }
}
