/*
 * Holds ad options that round-trip through a text form of newline-separated key:value lines;
 * soundEnabled is the only key read or written.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

final class AdOptions {
    com.elvovia.ad.internal.ad.Ad.SoundSetting soundEnabled =
            com.elvovia.ad.internal.ad.Ad.SoundSetting.UNSPECIFIED;

    /**
     * Lines that do not split into exactly two parts on ":", unknown keys, and values that are not
     * a SoundSetting constant name are skipped. An empty string therefore gives UNSPECIFIED.
     */
    @NonNull
    static AdOptions parse(final String str) {
        final AdOptions ret = new AdOptions();
        final String[] entries = str.split("\n");
        for (final String entry : entries) {
            final String[] kv = entry.split(":");
            if (kv.length != 2) {
                continue;
            }
            final String key = kv[0];
            final String value = kv[1];
            if (key.equals("soundEnabled")) {
                try {
                    ret.soundEnabled =
                            com.elvovia.ad.internal.ad.Ad.SoundSetting.valueOf(value);
                }
                catch (Throwable ignored) {}
            }
        }
        return ret;
    }

    /**
     * Produces one "soundEnabled:" line ending in a newline, which parse reads back.
     */
    @Override
    public String toString() {
        return "soundEnabled:" + this.soundEnabled.toString() + "\n";
    }
}
