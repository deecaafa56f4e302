/*
 * Tag values for ComponentContent; each one names the field that holds the content.
 */
package com.elvovia.ad.internal.ad.custom_layout;

public enum ComponentKind {
    BLANK,
    MOVIE,
    TEXT,
    IMAGE,
    HTML,
    ANIMATED_IMAGE,
    PROGRESS_BAR,
    COUNT_CIRCLE
}
