/*
 * Entries of ControlBarConfig's leftButtons and rightButtons lists.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/** A control bar button, on either side. */
public enum ControlBarButtonType {
    PAUSE_RESUME,
    TOGGLE_SOUND
}
