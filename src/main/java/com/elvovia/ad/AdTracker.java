/*
 * Every tracked ad gets its own task on one Timer thread, and that task removes the ad by id at
 * Ad.startTime.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.ad.Ad;

import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drops each tracked ad from the ad state and the store once it is no longer live, that is when
 * its Ad.startTime has passed (AdEligibilityChecker.isLive).
 */
final class AdTracker {
    /**
     * A daemon timer, so its thread does not keep the process alive.
     */
    private final Timer timer = new Timer(AdTracker.class.getName(), true);
    /**
     * Must be set before track is called.
     */
    AdStore adStore;

    /**
     * Each call adds a new task, so tracking the same ad twice removes it twice.
     */
    void track(final Ad ad) {
        // A time already past runs the removal at once.
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    adStore.removeAds(Collections.singletonList(ad.adId));
                } catch (Throwable t) {
                    // Catching here matters because a TimerTask that throws ends the Timer's
                    // thread, and every removal scheduled after it would be lost.
                    Logger.reportError(t);
                }
            }
        }, new Date(ad.startTime));
    }
}
