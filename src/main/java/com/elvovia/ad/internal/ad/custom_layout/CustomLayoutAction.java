/*
 * A rectangular tap area with a type, position, size, priority, optional conditions and, for
 * OPEN_URL, a URL. The public constructor sets every field for layouts built in code, and the
 * private one lets ResponseParser fill fields by name.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import android.support.annotation.Nullable;

/** A tap area; where areas overlap, the highest priority wins. */
public class CustomLayoutAction {
    public ActionType type;
    public int x;
    public int y;
    public int priority;
    public int width;
    public int height;
    @Nullable public ElementConditions conditions;
    /** For OPEN_URL. */
    @Nullable public String url;

    public CustomLayoutAction(ActionType type, int x, int y, int priority, int width, int height,
                              @Nullable ElementConditions conditions, @Nullable String url) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.priority = priority;
        this.width = width;
        this.height = height;
        this.conditions = conditions;
        this.url = url;
    }

    private CustomLayoutAction() {
        // for ResponseParser
    }
}
