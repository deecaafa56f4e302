/*
 * Whether the ad was on screen in its normal view or full screen.
 */
package com.elvovia.ad.internal.beacon;

/**
 * How the ad was shown when a beacon was made.
 */
public enum DisplayMode {
    NORMAL,
    FULL_SCREEN
}
