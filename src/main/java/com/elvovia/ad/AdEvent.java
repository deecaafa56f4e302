/*
 * Callbacks an app implements to follow one ad from load or error through playback and clicks to
 * close.
 */
package com.elvovia.ad;

/**
 * The app's listener for what happens to one ad.
 */
public interface AdEvent {
    void onAdLoad();

    void onAdError(FiveAdErrorCode errorCode);

    void onAdStart();

    void onAdImpression();

    void onAdClick();

    void onAdPause();

    void onAdResume();

    void onAdStall();

    void onAdRecover();

    void onAdViewThrough();

    void onAdReplay();

    void onAdClose();
}
