/*
 * Plays the BaseAdView role for an image creative, so the controller treats it as it would a
 * movie. prepare adds the image and starts a 100 ms tick. Each tick refreshes the visible ratio
 * and marks the start the first time the image is seen; while the image is seen, the tick adds 100
 * ms to the elapsed time and reports it. Playback calls do nothing, release stops the tick, and a
 * start task handed over before prepare waits for it.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.cache.AssetCache;
import com.elvovia.ad.internal.media_config.MediaConfig;

/**
 * Shows the ad's image. Its "position" is the time it has been on screen, counted by a tick every
 * 100 ms and reported with the visible ratio, so impression beacons work as for a movie. There is
 * no playback to pause, seek, replay or end.
 */
final class ImageAdView extends BaseAdView {
    private static final int TICK_MS = 100;

    private final LoadedAd loadedAd;
    private final AdEventListener eventListener;
    private final AssetCache assetCache;

    @Nullable
    private Runnable startTask;
    private boolean prepared = false;
    private boolean released = false;
    private boolean started = false;
    private boolean shown = false;
    private boolean soundEnabled = true;
    private int elapsed = 0;
    private double visibleRatio = 0.0;

    /**
     * Reschedules itself even after a failing tick, so one error does not stop the reports; only
     * release ends the loop.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (released) {
                return;
            }
            try {
                onTick();
            } catch (Throwable e) {
                Logger.reportError(e);
            }
            mainHandler.postDelayed(this, TICK_MS);
        }
    };

    ImageAdView(Context context, LoadedAd loadedAd, AdEventListener eventListener, AdDataStore adDataStore,
                AssetCache assetCache, MediaConfig mediaConfig) {
        // setClick is false, so the view sets up no click of its own.
        super(context, loadedAd.ad.adSize, null, adDataStore, mediaConfig, false);
        this.loadedAd = loadedAd;
        this.eventListener = eventListener;
        this.assetCache = assetCache;
    }

    /**
     * Runs once; AdController calls it again each time it re-attaches the view.
     */
    @Override
    void prepare() {
        if (prepared) {
            return;
        }
        final ImageView image = assetCache.createImageView(getContext(), loadedAd.ad.imageResource);
        // FIT_XY stretches the image to fill the view without cropping.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        addContent(image);
        prepared = true;
        // A start task handed over before prepare is posted now and cleared, so it runs once.
        final Runnable task = startTask;
        startTask = null;
        if (task != null) {
            mainHandler.post(task);
        }
        mainHandler.post(tick);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The focus seen so far belongs to the window the view came from.
        onFocusChanged(hasWindowFocus());
    }

    private void onTick() {
        refreshPlayback();
        if (!shown) {
            return;
        }
        // Counted only while the image is seen: 30 ticks on screen make elapsed 3000, however many
        // ticks ran off screen.
        elapsed += TICK_MS;
        eventListener.onVolumeUpdate(elapsed, visibleRatio);
        eventListener.onPlayTime(elapsed);
    }

    /**
     * The first time the image is on screen counts as the start.
     */
    @Override
    void refreshPlayback() {
        if (!prepared || released) {
            return;
        }
        visibleRatio = getVisibleRatio();
        // Recomputed on every tick, so going off screen stops the count until the image returns.
        shown = visibleRatio > 0.0;
        if (shown && !started) {
            started = true;
            eventListener.onVideoStart();
        }
    }

    @Override
    void release() {
        // prepared stays true, so a later prepare adds nothing; released blocks refreshPlayback
        // and the tick.
        released = true;
        shown = false;
        mainHandler.removeCallbacks(tick);
    }

    @Override
    void togglePause() {
    }

    @Override
    void play() {
    }

    @Override
    boolean isPlaying() {
        // Being on screen counts as playing.
        return shown;
    }

    /**
     * Kept so that the sound toggle and the layout's mute conditions read it back.
     */
    @Override
    void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    @Override
    boolean isEnded() {
        return false;
    }

    @Override
    boolean isPrepared() {
        return prepared;
    }

    @Override
    void seekTo(int wherePosition) {
    }

    @Override
    int getDuration() {
        // The ad's configured duration; elapsed is not capped by it.
        return loadedAd.ad.duration;
    }

    @Override
    int getCurrentPosition() {
        return elapsed;
    }

    @Override
    void replay(boolean ended) {
    }

    /**
     * Whether sound is on, as for the movie view.
     */
    @Override
    boolean isSoundEnabled() {
        return soundEnabled;
    }

    @Override
    boolean isViewThrough() {
        return false;
    }

    /**
     * The task (tracking start) runs once the view is prepared; null clears a waiting one.
     */
    @Override
    void runWhenPrepared(@Nullable Runnable r) {
        if (prepared) {
            if (r != null) {
                mainHandler.post(r);
            }
        } else {
            // Replaces any task already waiting; only the last one runs.
            startTask = r;
        }
    }

    /**
     * The visible share of the ad in percent.
     */
    @Override
    int getVisiblePercent() {
        // For example, a ratio of 0.456 gives 46.
        return (int) Math.round(visibleRatio * 100);
    }
}
