/*
 * Returns wall-clock milliseconds; the class is not final, so a subclass can return other times.
 */
package com.elvovia.ad.internal.util;

/**
 * The wall clock.
 */
public class Clock {
    public long now() {
        return System.currentTimeMillis();
    }
}
