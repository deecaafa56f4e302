/*
 * The ad formats; an app's config lists the ones it shows.
 */
package com.elvovia.ad;

/**
 * Ad formats an app can show.
 */
public enum FiveAdFormat {
    W320_H180,
    W300_H250,
    IN_FEED,
    INTERSTITIAL_PORTRAIT,
    INTERSTITIAL_LANDSCAPE,
    BOUNCE,
    CUSTOM_LAYOUT,
    VIDEO_REWARD
}
