/*
 * Settings of the play/pause toggle: one image per state, its size ratios and alignment, and
 * whether it shows always or only after a tap.
 */
package com.elvovia.ad.internal.ad.format_config;

import com.elvovia.ad.internal.ad.custom_layout.Alignment;
import com.elvovia.ad.internal.ad.custom_layout.ElementConfig;
import com.elvovia.ad.internal.ad.custom_layout.SizeRatios;

public class PlayPauseButtonConfig {
    public ElementConfig pauseImage;
    public ElementConfig playImage;
    public SizeRatios size;
    public Alignment alignment;
    public DisplayCondition displayCondition;
}
