/*
 * Wraps one Ad so a request can carry its cached options; the ad field is final.
 */
package com.elvovia.ad.internal;

import com.elvovia.ad.internal.ad.Ad;

/**
 * A cached ad that may be shown for a request; the ad check sends these to the server.
 */
public final class AdCandidate {
    public final Ad ad;

    public AdCandidate(Ad ad) {
        this.ad = ad;
    }
}
