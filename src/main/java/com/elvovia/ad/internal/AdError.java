/*
 * Pairs an AdErrorCode with an optional message and cause, all held in final fields; the
 * one-argument constructor leaves message and cause null.
 */
package com.elvovia.ad.internal;

import android.support.annotation.Nullable;

public final class AdError {
    public final AdErrorCode code;
    @Nullable
    public final String message;
    @Nullable
    public final Throwable cause;

    public AdError(AdErrorCode code) {
        this(code, null, null);
    }

    public AdError(AdErrorCode code, @Nullable String message, @Nullable Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }
}
