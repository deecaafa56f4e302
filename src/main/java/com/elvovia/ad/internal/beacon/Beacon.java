/*
 * Captures the state of one ad event at the moment the object is built. The loaded ad, request,
 * type, display mode, sound, position and visible share are final, and the timestamp is read from
 * the wall clock in the constructor. The fields retriable, sendAsBeacon, params and adBeacon are
 * not final, so the code that creates or sends the beacon can change them after construction.
 */
package com.elvovia.ad.internal.beacon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdRequestInfo;
import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.ad.beacon.AdBeacon;
import com.elvovia.ad.internal.ad.beacon.BeaconType;

import java.util.HashMap;
import java.util.Map;

/**
 * One event report about an ad, from which UrlBuilder builds the beacon or redirect URL.
 */
public final class Beacon {
    /**
     * May be null, whereas requestInfo, type and displayMode are annotated non-null.
     */
    @Nullable
    public final LoadedAd loadedAd;
    @NonNull
    public final AdRequestInfo requestInfo;
    @NonNull
    public final BeaconType type;
    @NonNull
    public final DisplayMode displayMode;
    public final boolean sound;
    /**
     * Playback position in milliseconds.
     */
    public final long position;
    /**
     * The largest visible share of the ad seen so far, from 0.0 to 1.0.
     */
    public final double maxVolume;
    /**
     * When the event happened, so a retried beacon still reports its own time.
     */
    public final long timestamp;

    /**
     * False for a beacon that must not be sent again after a failure.
     */
    public boolean retriable = true;
    /**
     * False while the URL is built for the browser to follow (the server then redirects to the
     * ad's destination); true when it is only reported.
     */
    public boolean sendAsBeacon = true;
    /**
     * Starts as an empty HashMap, so callers can add entries without first checking for null.
     */
    @NonNull
    public Map<String, String> params = new HashMap<>();
    /**
     * The ad's own beacon (play time, impression...) that caused this one, if any.
     */
    @Nullable
    public AdBeacon adBeacon;

    public Beacon(@Nullable LoadedAd loadedAd, @NonNull AdRequestInfo requestInfo,
                  @NonNull BeaconType type, @NonNull DisplayMode displayMode, boolean sound,
                  long position, double maxVolume) {
        this.loadedAd = loadedAd;
        this.requestInfo = requestInfo;
        this.type = type;
        this.displayMode = displayMode;
        this.sound = sound;
        this.position = position;
        this.maxVolume = maxVolume;
        // Read once here; because the field is final, every later send reuses this value.
        this.timestamp = System.currentTimeMillis();
    }
}
