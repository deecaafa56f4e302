/*
 * Gates a layout element on playback time, sound state and play state. The enum fields also stay
 * null when their keys are missing.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import android.support.annotation.Nullable;

/** When a component or tap area is active; all conditions must hold. */
public class ElementConditions {
    @Nullable public TimeRange timeRange;
    public MuteCondition muteCondition;
    public PlaybackCondition playbackCondition;

    public enum MuteCondition {
        ALWAYS,
        ONLY_WHEN_ENABLED,
        ONLY_WHEN_DISABLED
    }

    public enum PlaybackCondition {
        ALWAYS,
        ONLY_WHEN_PLAYING,
        ONLY_WHEN_PAUSED
    }
}
