/*
 * Names the two orientation codes as static int constants, so no instance is needed to read them.
 */
package com.elvovia.ad;

/**
 * The screen orientations that DeviceInfo.getOrientation reports, PORTRAIT = 1 and LANDSCAPE = 2,
 * as Configuration numbers them; the class holds no instance state.
 */
final class Orientation {
    protected Orientation() {
    }
    public static final int PORTRAIT = 1;
    public static final int LANDSCAPE = 2;
    private static final int[] VALUES = {
        PORTRAIT,
        LANDSCAPE
    };
}
