/*
 * Whether a button is shown all the time or only after a tap.
 */
package com.elvovia.ad.internal.ad.format_config;

public enum DisplayCondition {
    ALWAYS,
    ON_TAP
}
