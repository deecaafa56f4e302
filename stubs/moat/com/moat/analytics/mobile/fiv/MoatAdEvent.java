// Stand-in for the viewability tracking library that MoatBridge reaches by reflection (it cannot be
// had here): only the members MoatBridge names, recording what they are given for tests to read.
package com.moat.analytics.mobile.fiv;

public class MoatAdEvent {
    public final MoatAdEventType type;

    /**
     * Ignores playHead and volume, which the real class keeps.
     */
    public MoatAdEvent(MoatAdEventType type, Integer playHead, Double volume) {
        this.type = type;
    }

    public MoatAdEvent(MoatAdEventType type, Integer playHead) {
        this.type = type;
    }

    public MoatAdEvent(MoatAdEventType type) {
        this.type = type;
    }
}
