/*
 * Each kind carries a fixed int code from 0 to 2, read through value.
 */
package com.elvovia.ad;

/**
 * Kind of creative an ad plays.
 */
public enum CreativeType {
    NOT_LOADED(0),
    MOVIE(1),
    IMAGE(2);

    public final int value;

    CreativeType(int value) {
        this.value = value;
    }
}
