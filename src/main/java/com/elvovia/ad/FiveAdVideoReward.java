/*
 * Passes the app's calls to a VideoRewardController built for the activity and slot. That
 * controller does the loading, the sound and the full-screen play.
 */
package com.elvovia.ad;

import android.app.Activity;

/**
 * A video reward ad for one slot: loadAd, then show() plays it full screen. The listener hears of
 * its view-through, and of its close once the user leaves the full screen.
 */
public final class FiveAdVideoReward {
    private final VideoRewardController controller;

    public FiveAdVideoReward(Activity activity, String slotId) {
        this.controller = new VideoRewardController(activity, slotId);
    }

    public void setListener(AdEvent listener) {
        controller.setListener(listener);
    }

    /**
     * Asks the server first when the slot's config says so.
     */
    public void loadAd() {
        controller.loadAd(true);
    }

    /**
     * Sound on or off; loadAd sets the user's last choice, so call this after it.
     */
    public void enableSound(boolean enabled) {
        controller.applySound(enabled);
    }

    /**
     * @return false when no ad is loaded
     */
    public boolean show() {
        // The inner controller decides whether full screen can open, and its answer is returned
        // unchanged.
        return controller.controller.tryEnterFullScreen();
    }
}
