/*
 * Holds the settings of one full-screen screen as plain public fields with no logic; every field
 * marked nullable may be absent, so readers must check it before use.
 */
package com.elvovia.ad.internal.ad.format_config;

import android.support.annotation.Nullable;

import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.custom_layout.ControlBarConfig;

import java.util.List;

/** A full-screen screen: a button placement (main) or a call to action (end). */
public class AdData {
    public ScreenOrientation orientation;
    public boolean listenerEnabled;
    public TapBehavior tapBehavior;
    /**
     * elementMode is typed ClickBehavior and tapBehavior is typed TapBehavior; the two enums list
     * the same four values.
     */
    @Nullable public ClickBehavior elementMode;
    @Nullable public DelayConfig displayElements;
    @Nullable public PrimaryButtonConfig primaryButton;
    @Nullable public SecondaryButtonConfig secondaryButton;
    @Nullable public ControlBarConfig seekBarConfig;
    @Nullable public AdResource backgroundImage;
    @Nullable public List<AdButtonItem> buttons;
    /** Whether a redirect also closes the full screen. */
    public boolean closeOnRedirect;
}
