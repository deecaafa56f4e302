/*
 * Behaviours a CustomLayoutAction's type selects; only OPEN_URL uses its url.
 */
package com.elvovia.ad.internal.ad.custom_layout;

public enum ActionType {
    NONE,
    PAUSE_RESUME,
    REDIRECT,
    PLAY_IN_FULLSCREEN,
    TOGGLE_SOUND,
    REPLAY,
    CLOSE,
    OPEN_URL
}
