/*
 * The orientation a full-screen screen locks to: the current one, portrait or landscape.
 */
package com.elvovia.ad.internal.ad.format_config;

public enum ScreenOrientation {
    FIX_TO_CURRENT_ORIENTATION,
    FIX_TO_PORTRAIT,
    FIX_TO_LANDSCAPE
}
