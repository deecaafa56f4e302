/*
 * Callback for playback progress; both arguments are in milliseconds.
 */
package com.elvovia.ad;

/**
 * Receives the playback position and the duration as the ad plays.
 */
interface ProgressListener {
    void onProgress(int currentPositionMillis, int durationMillis);
}
