/*
 * Implemented by layouts that place a given ad view inside themselves.
 */
package com.elvovia.ad;

/**
 * A view that takes in the ad's own view and shows it within its layout.
 */
interface AdViewHost {
    void addAdView(BaseAdView adView);
}
