package com.elvovia.ad.internal.ad.custom_layout;

/** A control bar button, on either side. */
public enum LeftButtonType {
    PAUSE_RESUME,
    TOGGLE_SOUND
}
