/*
 * Callback contract for an ad load: onLoaded receives the non-null loaded ad, onError an error
 * code.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

interface AdLoadCallback {
    void onLoaded(@NonNull com.elvovia.ad.internal.LoadedAd loadedAd);
    void onError(com.elvovia.ad.internal.AdErrorCode errorCode);
}
