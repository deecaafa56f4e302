package com.elvovia.ad;

/**
 * The error an app's listener receives in onAdError.
 */
public enum FiveAdErrorCode {
    /** The ad server could not be reached or answered with an error. */
    NETWORK_ERROR,
    /** No ad can be shown for the request now. */
    NO_FILL,
    /** The server does not accept the app id. */
    BAD_APP_ID,
    /** The library's storage could not be read or written. */
    STORAGE_ERROR,
    /** The slot id is not configured for the requested format. */
    BAD_SLOT_ID,
    /** The request was suppressed by the slot's suppress rate. */
    SUPPRESSED,
    /** The ad was used before it was loaded or after it was closed. */
    INVALID_STATE,
    /** The movie could not be played. */
    PLAYER_ERROR,
    /** The ad lacks the content its format needs, or its HTML failed. */
    CONTENT_UNAVAILABLE
}
