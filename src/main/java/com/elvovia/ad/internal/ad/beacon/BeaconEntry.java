/*
 * Listed both in Ad.urlBeacons and in each play-time beacon's urls.
 */
package com.elvovia.ad.internal.ad.beacon;

/** A tracking URL sent when its event occurs. */
public class BeaconEntry {
    public BeaconEvent event;
    public String url;
}
