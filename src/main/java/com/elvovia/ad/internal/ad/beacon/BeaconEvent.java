/*
 * The events a BeaconEntry can be tied to, matched by exact constant name.
 */
package com.elvovia.ad.internal.ad.beacon;

public enum BeaconEvent {
    LOADED,
    IMPRESSION,
    VIEWABLE_IMPRESSION,
    CLICK_BEACON,
    PAUSE,
    RESUME,
    REWIND,
    VT_100,
    CLOSE,
    ERROR
}
