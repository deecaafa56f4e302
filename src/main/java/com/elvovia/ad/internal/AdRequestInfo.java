/*
 * Instances are made outside this class only through create, which passes its arguments straight
 * to the private constructor.
 */
package com.elvovia.ad.internal;

import com.elvovia.ad.FiveAdFormat;

/**
 * One ad request: which app, slot and format it is for, and whether it went through an ad check.
 */
public final class AdRequestInfo {
    public final String appId;
    public final String slotId;
    public final FiveAdFormat format;
    /**
     * The only field that is not final, so the ad-check flag can change after creation while the
     * other fields stay fixed.
     */
    public boolean forAdCheck;

    private AdRequestInfo(String appId, String slotId, FiveAdFormat format, boolean forAdCheck) {
        this.appId = appId;
        this.slotId = slotId;
        this.format = format;
        this.forAdCheck = forAdCheck;
    }

    public static AdRequestInfo create(String appId, String slotId, FiveAdFormat format, boolean forAdCheck) {
        return new AdRequestInfo(appId, slotId, format, forAdCheck);
    }
}
