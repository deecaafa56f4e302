/*
 * Read from a play-time beacon's info key and returned by Ad.getBeaconInfo.
 */
package com.elvovia.ad.internal.ad.beacon;

/** The server beacon a play-time beacon sends. */
public class BeaconInfo {
    public BeaconType type;
}
