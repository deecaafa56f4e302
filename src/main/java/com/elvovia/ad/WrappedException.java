/*
 * Checked exception that keeps a throwable in its own field instead of handing it to the
 * superclass.
 */
package com.elvovia.ad;

final class WrappedException extends Exception {
    final Throwable cause;

    WrappedException(Throwable cause) {
        this.cause = cause;
    }
}
