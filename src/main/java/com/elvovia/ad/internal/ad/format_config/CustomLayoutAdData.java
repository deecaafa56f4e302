/*
 * Extends AdData with a layout, an image and a play/pause button for each orientation; only
 * portraitLayout is not marked nullable, so readers must check landscapeLayout and both images for
 * null.
 */
package com.elvovia.ad.internal.ad.format_config;

import android.support.annotation.Nullable;

import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;

/** A full-screen screen drawn from custom layouts, one per orientation. */
public class CustomLayoutAdData extends AdData {
    public CustomLayout portraitLayout;
    @Nullable public CustomLayout landscapeLayout;
    @Nullable public AdResource portraitImage;
    @Nullable public AdResource landscapeImage;
    @Nullable public PlayPauseButtonConfig playPauseButton;
}
