/*
 * Puts a FiveAdInline in a full-screen Dialog. loadAd loads into the view while the dialog is
 * hidden, show() opens the dialog only in the LOADED state, and the inline view displays the ad on
 * its first layout inside the dialog. The dialog goes away when the ad view empties its container.
 * Back cancels the dialog, and that closes the ad through FiveAdInline.close.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * An ad of the INTERSTITIAL_PORTRAIT or INTERSTITIAL_LANDSCAPE format, shown full screen over the
 * activity. Back closes it as its close button does.
 */
public class FiveAdInterstitial {
    private final FiveAdInline adView;
    private final Dialog dialog;

    public FiveAdInterstitial(Activity activity, String slotId, FiveAdFormat format) {
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        adView = new FiveAdInline(activity, slotId, format) {
            @Override
            public void onViewRemoved(View child) {
                super.onViewRemoved(child);
                // FiveAdController empties its container when the ad closes or fails.
                if (getChildCount() == 0) {
                    dialog.dismiss();
                }
            }
        };
        dialog.setContentView(adView);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                adView.close();
            }
        });
    }

    public void setListener(AdEvent listener) {
        adView.setListener(listener);
    }

    /**
     * Loads an ad for the slot; the server is asked first where the slot's media config says so. The
     * listener hears onAdLoad or onAdError.
     */
    public void loadAd() {
        adView.loadAd();
    }

    /**
     * Shows the loaded ad full screen.
     *
     * @return false when no ad is loaded
     */
    public boolean show() {
        // Any other state, CLOSED and ERROR included, leaves the dialog hidden.
        if (adView.getState() != FiveAdState.LOADED) {
            return false;
        }
        dialog.show();
        return true;
    }

    public FiveAdState getState() {
        return adView.getState();
    }
}
