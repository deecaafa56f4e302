/*
 * Parsed by exact constant name; Ad.playerType may be null.
 */
package com.elvovia.ad.internal.ad;

/** A movie with FULL_CACHE_PLAYER plays only from a fully cached file. */
public enum PlayerType {
    FULL_CACHE_PLAYER
}
