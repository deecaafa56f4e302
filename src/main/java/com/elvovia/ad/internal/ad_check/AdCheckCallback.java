/*
 * Receives the outcome of an ad check: a result on success, an error code otherwise.
 */
package com.elvovia.ad.internal.ad_check;

import com.elvovia.ad.internal.AdErrorCode;

public interface AdCheckCallback {
    void onCompleted(AdCheckResult result);

    void onError(AdErrorCode errorCode);
}
