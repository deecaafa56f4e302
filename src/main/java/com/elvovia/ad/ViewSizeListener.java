package com.elvovia.ad;

/**
 * Receives the playback position and the duration as the ad plays.
 */
interface ViewSizeListener {
    void onSizeChanged2(int currentPositionMillis, int durationMillis);
}
