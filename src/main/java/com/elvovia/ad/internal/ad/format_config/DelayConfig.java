/*
 * Plain settings holder; a null hideDelay means that no delay value was given.
 */
package com.elvovia.ad.internal.ad.format_config;

import android.support.annotation.Nullable;

/** How ON_TAP elements show: at start or not, and for how long (ms) after a tap. */
public class DelayConfig {
    public boolean showInitially;
    @Nullable public Integer hideDelay;
}
