/*
 * Four tap outcomes, from doing nothing to showing hidden elements.
 */
package com.elvovia.ad.internal.ad.format_config;

/** What a tap outside the buttons does on a full-screen layout. */
public enum ClickBehavior {
    NONE,
    PAUSE_RESUME,
    REDIRECT,
    DISPLAY_ELEMENTS
}
