/*
 * The same four outcomes as ClickBehavior, used by AdData.tapBehavior.
 */
package com.elvovia.ad.internal.ad.format_config;

/** What a tap on the movie does in a layout built from a button placement. */
public enum TapBehavior {
    NONE,
    PAUSE_RESUME,
    REDIRECT,
    DISPLAY_ELEMENTS
}
