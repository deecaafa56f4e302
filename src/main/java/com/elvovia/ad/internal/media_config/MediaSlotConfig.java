/*
 * Per-slot settings: the slot id, the ad formats it accepts, whether to run an ad check, and the
 * random refusal rate.
 */
package com.elvovia.ad.internal.media_config;

import com.elvovia.ad.FiveAdFormat;

import java.util.List;

public class MediaSlotConfig {
    public String slotId;
    public List<FiveAdFormat> formats;
    /** Ask the server (ad check) before showing an ad in this slot. */
    public boolean useAdCheck;
    /** Share of requests refused at random, 0 to 1. */
    public double suppressRate;
}
