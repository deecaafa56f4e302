/*
 * The lifecycle states an ad object reports through getState.
 */
package com.elvovia.ad;

/**
 * State of an ad object held by the app.
 */
public enum FiveAdState {
    NOT_LOADED,
    LOADING,
    LOADED,
    CLOSED,
    ERROR
}
