/*
 * Holds an outcome that is already known, and nothing here waits. success leaves error null, while
 * failure wraps the code in a new AdError and leaves value null.
 */
package com.elvovia.ad.internal.util;

import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorCode;

/**
 * The outcome of an operation: a value when it succeeded, otherwise the error.
 */
public class ValueFuture<T> {
    @Nullable
    public final T value;
    @Nullable
    public final AdError error;
    public final boolean succeeded;

    /**
     * Package-private, so instances come only from the factories and from subclasses in this
     * package, such as AsyncResult.
     */
    ValueFuture(@Nullable T value, @Nullable AdError error, boolean succeeded) {
        this.value = value;
        this.error = error;
        this.succeeded = succeeded;
    }

    public static <T> ValueFuture<T> success(T value) {
        return new ValueFuture<>(value, null, true);
    }

    public static <T> ValueFuture<T> failure(AdErrorCode code) {
        return new ValueFuture<>(null, new AdError(code), false);
    }
}
