/*
 * A window of playback time. startMs and endMs are boxed and stay null when absent, so an unset
 * bound differs from 0.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import android.support.annotation.Nullable;

public class TimeRange {
    public Type type;
    @Nullable public Integer startMs;
    @Nullable public Integer endMs;

    public enum Type {
        ALL_TIME,
        BEFORE_VIEW_THROUGH,
        AFTER_VIEW_THROUGH,
        START_MS_TO_BEFORE_VIEW_THROUGH,
        START_END
    }
}
