/*
 * Read from each element of a sync answer's beacons lists.
 */
package com.elvovia.ad.internal.ad;

/** One entry of the tracking-URL lists a sync delivers. */
public class Beacon {
    public String url;
}
