// Stand-in for the viewability tracking library that MoatBridge reaches by reflection (it cannot be
// had here): only the members MoatBridge names, recording what they are given for tests to read.
package com.moat.analytics.mobile.fiv;

import android.view.View;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactiveVideoTracker {
    public final String partnerCode;
    /** One line a call: "track {params} duration", an event type name, "volume v" or "stop". */
    public final List<String> log = new CopyOnWriteArrayList<>();

    ReactiveVideoTracker(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    /**
     * Always returns true and only logs; the real tracker returns false when tracking cannot
     * start.
     */
    public boolean trackVideoAd(Map<String, String> params, Integer duration, View view) {
        log.add("track " + params + " " + duration);
        return true;
    }

    public void dispatchEvent(MoatAdEvent event) {
        log.add(event.type.name());
    }

    public void setPlayerVolume(Double volume) {
        log.add("volume " + volume);
    }

    public void stopTracking() {
        log.add("stop");
    }
}
