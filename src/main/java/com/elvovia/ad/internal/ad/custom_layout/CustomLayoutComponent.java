/*
 * A positioned piece of a custom layout: content at x, y with a width, a height, a zIndex for
 * stacking and optional conditions. It is built in code through the public constructor or by
 * ResponseParser through the private one.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import android.support.annotation.Nullable;

public class CustomLayoutComponent {
    public ComponentContent content;
    public int x;
    public int y;
    public int zIndex;
    public int width;
    public int height;
    @Nullable public ElementConditions conditions;

    public CustomLayoutComponent(ComponentContent content, int x, int y, int zIndex, int width,
                                 int height, @Nullable ElementConditions conditions) {
        this.content = content;
        this.x = x;
        this.y = y;
        this.zIndex = zIndex;
        this.width = width;
        this.height = height;
        this.conditions = conditions;
    }

    private CustomLayoutComponent() {
        // for ResponseParser
    }
}
