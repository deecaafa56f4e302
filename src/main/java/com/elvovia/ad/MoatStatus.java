/*
 * The viewability library's status codes as ints; the private constructor keeps the holder from
 * being instantiated.
 */
package com.elvovia.ad;

/**
 * Status of the viewability tracking library, as MoatBridge.getStatus() returns it.
 */
final class MoatStatus {
    static final int NOT_INITIALIZED = 0;
    static final int UNSUPPORTED = 1;
    static final int INITIALIZED = 2;
    static final int DISABLED = 3;

    private MoatStatus() {
    }
}
