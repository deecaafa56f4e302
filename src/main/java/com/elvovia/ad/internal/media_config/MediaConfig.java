/*
 * Plain holder of the server settings; nested classes group the movie cache limit, the default
 * sound and the viewability threshold, and each group is absent when null.
 */
package com.elvovia.ad.internal.media_config;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/** The app's settings from the server. A new MediaConfig is the empty one: no slots, all off. */
public class MediaConfig {
    public List<MediaSlotConfig> slots = new ArrayList<>();
    @Nullable public MovieCacheConfig movieCacheConfig;
    @Nullable public PlaybackConfig playbackConfig;
    public boolean errorReportingEnabled;
    @Nullable public ViewabilityConfig viewability;

    /** The config's JSON as received, for the store. */
    public transient String json = "{}";

    public static class MovieCacheConfig {
        /** Upper bound of the movie cache's total size. */
        public long maxBytes;
    }

    public static class PlaybackConfig {
        @Nullable public SoundConfig soundConfig;
    }

    public static class SoundConfig {
        /** Sound on when the app sets no choice; Moat tracking is started only when set. */
        public boolean enabled;
    }

    public static class ViewabilityConfig {
        /** The visible share of the ad view at which it counts as viewable. */
        public double minVisibleRatio;
    }
}
