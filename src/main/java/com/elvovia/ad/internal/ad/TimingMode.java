/*
 * Ad.timingMode is nullable, so an absent key leaves no timing mode.
 */
package com.elvovia.ad.internal.ad;

/** UNTIL_IMPRESSION: the ad is removed from the store at its impression. */
public enum TimingMode {
    UNTIL_IMPRESSION
}
