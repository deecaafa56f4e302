/*
 * A canvas of width by height units holding components and tap areas. It is built by
 * ResponseParser through the private constructor or in code through the public one. The lists are
 * stored as passed.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import java.util.List;

/** Components and tap areas placed on a width x height canvas. */
public class CustomLayout {
    public int width;
    public int height;
    public List<CustomLayoutComponent> components;
    public List<CustomLayoutAction> actions;

    public CustomLayout(int width, int height, List<CustomLayoutComponent> components,
                        List<CustomLayoutAction> actions) {
        this.width = width;
        this.height = height;
        this.components = components;
        this.actions = actions;
    }

    private CustomLayout() {
        // for ResponseParser
    }
}
