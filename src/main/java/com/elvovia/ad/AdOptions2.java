package com.elvovia.ad;

/**
 * Holds an ad view and moves it into the layout that shows it, inline or full screen.
 */
final class AdOptions2 {
    private final BaseAdView adView;

    AdOptions2(BaseAdView adView) {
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
