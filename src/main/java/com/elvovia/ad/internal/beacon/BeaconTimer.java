/*
 * Passes each call on to every binding in the list, so all beacons of an ad see the same
 * positions, ratios and pauses in the same order.
 */
package com.elvovia.ad.internal.beacon;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Feeds playback positions and visible ratios to the ad's beacon bindings. A view calls it from
 * the main thread; the methods are synchronized because controllers may call pause() elsewhere.
 */
public final class BeaconTimer {
    @NonNull
    private final List<BeaconBinding> bindings;

    public BeaconTimer(@NonNull List<BeaconBinding> bindings) {
        this.bindings = bindings;
    }

    public synchronized void update(int position) {
        for (BeaconBinding binding : bindings) {
            binding.advance(position);
        }
    }

    /**
     * Playback reached its end. Time counted so far is kept, but a replay starts counting afresh
     * from its own first position.
     */
    public synchronized void complete(int position) {
        // update comes before pause, so the last step up to the end is counted before each
        // binding's previous position is cleared.
        update(position);
        pause();
    }

    /**
     * The time up to position is counted with the ratio seen before; the new ratio applies after.
     */
    public synchronized void updateVolume(long position, double ratio) {
        for (BeaconBinding binding : bindings) {
            binding.advance(position);
            binding.setRatio(ratio);
        }
    }

    /**
     * Playback stopped (pause or stall): the gap until the next position is not counted.
     */
    public synchronized void pause() {
        // Only the last position is cleared; the time already counted and the current ratio stay
        // as they are.
        for (BeaconBinding binding : bindings) {
            binding.resetPosition();
        }
    }
}
