/*
 * Holds one sync answer as ResponseParser reads it: commands for stored ads, new ads, URL lists
 * keyed by string, and the required media config.
 */
package com.elvovia.ad.internal;

import android.support.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdCommand;
import com.elvovia.ad.internal.ad.Beacon;
import com.elvovia.ad.internal.media_config.MediaConfig;

import java.util.List;
import java.util.Map;

/** A sync answer. */
public class SyncInfo {
    @Nullable public List<AdCommand> commands;
    @Nullable public List<Ad> ads;
    @Nullable public Map<String, List<Beacon>> beacons;
    public MediaConfig mediaConfig;
}
