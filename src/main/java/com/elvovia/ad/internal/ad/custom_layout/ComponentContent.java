/*
 * A tagged union of what a custom layout component shows: kind selects which one of the nullable
 * fields holds the content.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import android.support.annotation.Nullable;

import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;

/** What a component shows: the field named by kind is set. */
public class ComponentContent {
    public ComponentKind kind;
    @Nullable public BlankContent blank;
    @Nullable public MovieContent movie;
    @Nullable public TextElement text;
    @Nullable public AdResource image;
    @Nullable public FormatConfig html;
    @Nullable public ImageSequence animatedImage;
    @Nullable public CustomLayoutImages progressBar;
    @Nullable public CustomLayoutColors countCircle;

    /**
     * Builds blank content without the parser, setting kind and blank together so the tag and the
     * field always agree; every other field stays null.
     */
    public static ComponentContent of(BlankContent blank) {
        ComponentContent content = new ComponentContent();
        content.kind = ComponentKind.BLANK;
        content.blank = blank;
        return content;
    }
}
