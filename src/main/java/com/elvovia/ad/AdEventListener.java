/*
 * Package-private counterpart of AdEvent through which ad views report playback, with the position
 * attached to each event.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.AdError;

/**
 * Receives what an ad view reports about playback; positions are in milliseconds.
 */
interface AdEventListener {
    /**
     * The error arrives together with the playback position at which it happened.
     */
    void handleError(AdError error, int position);

    void onVideoStart();

    void onPlayTime(int position);

    /**
     * The position playback had reached when it counted as viewed through.
     */
    void onViewThrough(int lastPosition);

    /**
     * The volume is the share of the ad that is visible on screen, from 0.0 to 1.0.
     */
    void onVolumeUpdate(long position, double volume);

    void onPause(int position);

    void onResume(int position);

    void onStalled(int position);

    void onRecovered(int position);
}
