/*
 * Seek bar settings read from JSON; the button lists stay null when absent, and the booleans read
 * as false when their keys are missing.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import android.support.annotation.Nullable;

import com.elvovia.ad.internal.ad.format_config.DisplayCondition;

import java.util.List;

/** The full-screen seek bar with its buttons. */
public class ControlBarConfig {
    public boolean useLargeButtons;
    public boolean seekEnabled;
    @Nullable public List<ControlBarButtonType> leftButtons;
    @Nullable public List<ControlBarButtonType> rightButtons;
    public String backgroundColor;
    public DisplayCondition displayCondition;
}
