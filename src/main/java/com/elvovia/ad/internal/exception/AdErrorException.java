/*
 * A checked exception that carries an AdErrorCode along with its message and optional cause.
 */
package com.elvovia.ad.internal.exception;

import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdErrorCode;

public class AdErrorException extends Exception {
    public final AdErrorCode errorCode;

    public AdErrorException(AdErrorCode errorCode, String message, @Nullable Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
