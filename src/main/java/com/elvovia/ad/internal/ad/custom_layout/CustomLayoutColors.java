/*
 * Colour strings for the count circle, kept exactly as parsed.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/** Colours of the countdown circle. */
public class CustomLayoutColors {
    public String textColor;
    public String remainingColor;
    public String progressColor;
    public String backgroundColor;
}
