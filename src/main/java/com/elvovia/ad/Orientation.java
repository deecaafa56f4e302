package com.elvovia.ad;

/**
 * Int constants FIRST = 1 and SECOND = 2; the class holds no instance state.
 */
final class Orientation {
    protected Orientation() {
    }
    public static final int FIRST = 1;
    public static final int SECOND = 2;
    private static final int[] VALUES = {
        FIRST,
        SECOND
    };
}
