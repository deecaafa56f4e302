package com.elvovia.ad;

import android.support.annotation.Nullable;
import android.widget.FrameLayout;

interface AdContainer {
    void start();
    /** Builds what start() shows; it runs before start(). */
    void prepare();
    void destroy();
    /**
     * This may return null, so callers must check it.
     */
    @Nullable
    FrameLayout getContainerView();
}
