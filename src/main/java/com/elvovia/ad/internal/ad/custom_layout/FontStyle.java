/*
 * The font style of a TextElement, matched by exact constant name.
 */
package com.elvovia.ad.internal.ad.custom_layout;

public enum FontStyle {
    NORMAL,
    BOLD,
    ITALIC,
    BOLD_ITALIC
}
