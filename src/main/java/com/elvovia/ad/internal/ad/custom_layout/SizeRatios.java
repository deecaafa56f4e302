/*
 * Four fractions, the portrait pair then the landscape pair; each reads as zero when its key is
 * absent.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/**
 * Size of an element in portrait (first) and landscape (second): width as a fraction of the
 * screen width, height as a fraction of that width.
 */
public class SizeRatios {
    public double firstWidthRatio;
    public double firstHeightRatio;
    public double secondWidthRatio;
    public double secondHeightRatio;
}
