/*
 * A button face whose type tells whether text or image is read; the other field stays null when
 * absent.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import android.support.annotation.Nullable;

import com.elvovia.ad.internal.ad.AdResource;

/** A button face: a text or an image. */
public class ElementConfig {
    public Type type;
    @Nullable public TextConfig text;
    @Nullable public AdResource image;

    public enum Type {
        TEXT,
        IMAGE
    }
}
