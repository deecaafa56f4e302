/*
 * Holds the settings an app fills in before it starts the library: the required app id, the
 * formats it shows, the ad server address, and whether clicks open in the in-app browser.
 */
package com.elvovia.ad;

import java.util.Collection;
import java.util.EnumSet;

/**
 * The app's settings for starting the library.
 */
public class FiveAdConfig {
    public final String appId;
    /**
     * Formats the app shows; ads are chosen only for these. All formats by default.
     */
    public Collection<FiveAdFormat> formats = EnumSet.allOf(FiveAdFormat.class);
    /**
     * Address of the ad server, e.g. "http://127.0.0.1:8080", without a trailing slash.
     */
    public String serverUrl;
    /**
     * Whether clicks open in the in-app browser over the activity that shows the ad. Off by default.
     */
    public boolean useInternalBrowser;

    public FiveAdConfig(String appId) {
        this.appId = appId;
    }
}
