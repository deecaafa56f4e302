/*
 * Single-method callback that is handed a non-null LoadedAd.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.LoadedAd;

interface AdLoadListener {

    void onAdLoaded(@NonNull final LoadedAd ad);
}
