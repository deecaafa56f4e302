/*
 * Declares the ad loader's operations: preparing storage, syncing with the server, sending beacons
 * and error requests, running a one-off ad check and hitting plain URLs.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdCandidate;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdRequestInfo;
import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.ad_check.AdCheckCallback;
import com.elvovia.ad.internal.beacon.Beacon;

import java.util.List;

interface AdLoader {
    void initialize(Context context);

    void startSync();

    void sendBeacon(@NonNull Beacon beacon);

    void sendRequest(
            @NonNull AdRequestInfo requestInfo,
            AdErrorCode error,
            @Nullable String message,
            @Nullable LoadedAd loadedAd,
            @Nullable Boolean soundEnabled,
            int position);

    /**
     * In AdLoaderImpl this runs on its own thread, and only a successful result is posted to the
     * main thread.
     */
    void checkAds(
            AdRequestInfo requestInfo,
            List<AdCandidate> ads,
            AdCheckCallback callback);

    void sendUrl(String url);
}
