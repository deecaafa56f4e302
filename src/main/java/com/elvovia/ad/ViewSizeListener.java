package com.elvovia.ad;

/**
 * Receives a view's new width and height when its size changes.
 */
interface ViewSizeListener {
    void onSizeChanged2(int width, int height);
}
