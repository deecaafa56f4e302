// Stand-in for the viewability tracking library that MoatBridge reaches by reflection (it cannot be
// had here): only the members MoatBridge names, recording what they are given for tests to read.
package com.moat.analytics.mobile.fiv;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MoatFactory {
    /** Every tracker created, in order. */
    public static final List<ReactiveVideoTracker> TRACKERS = new CopyOnWriteArrayList<>();

    public static MoatFactory create() {
        return new MoatFactory();
    }

    public ReactiveVideoTracker createCustomTracker(MoatPlugin plugin) {
        ReactiveVideoTracker tracker =
                new ReactiveVideoTracker(((ReactiveVideoTrackerPlugin) plugin).partnerCode);
        TRACKERS.add(tracker);
        return tracker;
    }
}
