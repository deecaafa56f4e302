/*
 * A ValueFuture whose value is always null; ok and failure set only error and succeeded.
 */
package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.AdError;

/**
 * The outcome of an operation that gives no value.
 */
public final class AsyncResult extends ValueFuture<Void> {
    private AsyncResult(AdError error, boolean succeeded) {
        super(null, error, succeeded);
    }

    public static AsyncResult ok() {
        return new AsyncResult(null, true);
    }

    /**
     * Unlike ValueFuture.failure, this takes a ready AdError rather than a code.
     */
    public static AsyncResult failure(AdError error) {
        return new AsyncResult(error, false);
    }
}
