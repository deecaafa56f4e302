// Stand-in for the viewability tracking library that MoatBridge reaches by reflection (it cannot be
// had here): only the members MoatBridge names, recording what they are given for tests to read.
package com.moat.analytics.mobile.fiv;

import android.app.Application;

public class MoatAnalytics {
    private static final MoatAnalytics INSTANCE = new MoatAnalytics();

    public static MoatAnalytics getInstance() {
        return INSTANCE;
    }

    /**
     * Empty here; the real start initializes tracking with these options.
     */
    public void start(MoatOptions options, Application application) {
    }
}
