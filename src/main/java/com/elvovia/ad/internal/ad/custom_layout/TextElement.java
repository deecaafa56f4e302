/*
 * The content and style of a text component. horizontalPadding and textSize are boxed, so a
 * missing key stays null, while maxLines falls back to 0.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import android.support.annotation.Nullable;

public class TextElement {
    /** "<br>" breaks a line. */
    public String text;
    public TextAlignment alignment;
    public String textColor;
    public String backgroundColor;
    public int maxLines;
    public FontStyle fontStyle;
    /** In layout units; when set, the view wraps its text. */
    @Nullable public Integer horizontalPadding;
    /** In layout units. */
    @Nullable public Integer textSize;

    public enum TextAlignment {
        START,
        CENTER,
        END
    }
}
