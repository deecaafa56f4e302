/*
 * Holds a device id together with whether tracking is limited for it, as one immutable pair.
 */
package com.elvovia.ad.internal;

public final class DeviceIdentifier {
    public final String id;
    public final boolean limitTracking;

    public DeviceIdentifier(String id, boolean limitTracking) {
        this.id = id;
        this.limitTracking = limitTracking;
    }
}
