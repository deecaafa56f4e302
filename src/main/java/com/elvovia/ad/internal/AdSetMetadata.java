/*
 * Bundles the present times, the optional beacon lists keyed by string and the media config in
 * final fields. The first two have the same shape as the maps AdState.Impl takes.
 */
package com.elvovia.ad.internal;

import android.support.annotation.Nullable;

import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad.Beacon;
import com.elvovia.ad.internal.media_config.MediaConfig;

import java.util.List;
import java.util.Map;

/**
 * What a sync stores besides the ads themselves.
 */
public final class AdSetMetadata {
    public final Map<AdId, Long> presentTimes;
    /**
     * May be null, like AdState's beacon map.
     */
    @Nullable
    public final Map<String, List<Beacon>> beacons;
    public final MediaConfig mediaConfig;

    public AdSetMetadata(Map<AdId, Long> presentTimes, @Nullable Map<String, List<Beacon>> beacons, MediaConfig mediaConfig) {
        this.presentTimes = presentTimes;
        this.beacons = beacons;
        this.mediaConfig = mediaConfig;
    }
}
