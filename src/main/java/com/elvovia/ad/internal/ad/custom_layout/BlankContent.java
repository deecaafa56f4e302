/*
 * An empty area that is built either by ResponseParser through the private constructor or in code
 * through the public one.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import android.support.annotation.Nullable;

/** An empty area, in backgroundColor when one is set. */
public class BlankContent {
    @Nullable public String backgroundColor;

    public BlankContent(@Nullable String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    private BlankContent() {
        // for ResponseParser
    }
}
