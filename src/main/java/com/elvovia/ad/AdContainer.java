package com.elvovia.ad;

import android.support.annotation.Nullable;
import android.widget.FrameLayout;

interface AdContainer {
    void start();
    void pause();
    void destroy();
    /**
     * This may return null, so callers must check it.
     */
    @Nullable
    FrameLayout getContainerView();
}
