package com.elvovia.ad;

/**
 * Callback for an event that carries no data.
 */
interface Listener {
    void onEvent();
}
