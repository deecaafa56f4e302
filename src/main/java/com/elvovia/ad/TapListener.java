/*
 * Single-method callback with no arguments, so the tap's position is not passed.
 */
package com.elvovia.ad;

/**
 * Receives a tap that lands outside every action area of a custom layout.
 */
interface TapListener {
    void onTap();
}
