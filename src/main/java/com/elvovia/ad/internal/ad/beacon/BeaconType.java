/*
 * The kinds of server beacon a BeaconInfo names; an unknown name fails parsing of the whole
 * answer.
 */
package com.elvovia.ad.internal.ad.beacon;

public enum BeaconType {
    LOAD,
    IMPRESSION,
    VIMP,
    PLAY_TIME,
    PAUSE,
    RESUME,
    STALLED,
    RECOVERED,
    SEEK,
    VIEW_THROUGH,
    REPLAY,
    ENTER_FULL_SCREEN,
    EXIT_FULL_SCREEN,
    CLOSE,
    REDIRECT,
    OPEN_URL,
    QUESTIONNAIRE
}
