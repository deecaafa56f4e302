/*
 * Wraps one BaseAdView for its whole life; only the layout that hosts it changes.
 */
package com.elvovia.ad;

/**
 * Holds an ad view and moves it into the layout that shows it, inline or full screen.
 */
final class AdViewHolder {
    private final BaseAdView adView;

    AdViewHolder(BaseAdView adView) {
        this.adView = adView;
    }

    /**
     * A view has one parent at a time, so the ad view leaves its current layout first.
     */
    void setLayout(CustomLayoutView layout) {
        ViewUtils.removeFromParent(adView);
        layout.addAdView(adView);
    }
}
