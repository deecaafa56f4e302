/*
 * Describes one call-to-action button: the image it shows, its size ratios, and the action a tap
 * on it performs.
 */
package com.elvovia.ad.internal.ad.format_config;

import com.elvovia.ad.internal.ad.custom_layout.ElementConfig;
import com.elvovia.ad.internal.ad.custom_layout.SizeRatios;

/** A button of the call-to-action stack. */
public class AdButtonItem {
    public ElementConfig image;
    public SizeRatios size;
    public Action action;

    public enum Action {
        EXIT_FULL_SCREEN,
        REDIRECT,
        REPLAY
    }
}
