/*
 * A threshold and visibility ratio for one beacon; Ad looks these up by object identity.
 */
package com.elvovia.ad.internal.ad.beacon;

/**
 * When a beacon fires: after thresholdMs of playback during which the visible ratio stayed at
 * least minRatio (0 means no visibility condition).
 */
public class AdBeacon {
    public long thresholdMs;
    public double minRatio;
}
