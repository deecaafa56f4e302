/*
 * Parsed by exact constant name from an ad's autoCloseMode value.
 */
package com.elvovia.ad.internal.ad;

/** When a shown ad is taken out of the store: at START (impression) or at VIEW_THROUGH. */
public enum AutoCloseMode {
    NONE,
    VIEW_THROUGH,
    START
}
