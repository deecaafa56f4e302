/*
 * Drives one movie ad from its cache entry to its release. prepare builds a TextureView with a
 * texture the view owns and opens an AndroidMoviePlayer on it, either at once or after the movie
 * cache's queued work. Once the player is prepared, refreshPlayback starts or pauses it from the
 * visible ratio, the user's pause and the ended flag. A 100 ms tick tracks position and reports
 * volume, play time and stalls, while the player's callbacks drive view-through, looping and
 * failure. release stops the tick and frees the player, the surface and, where the view still owns
 * it, the texture.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.TextureView;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.cache.AdCache;
import com.elvovia.ad.internal.cache.AssetCache;
import com.elvovia.ad.internal.cache.CacheEntry;
import com.elvovia.ad.internal.exception.AdErrorException;
import com.elvovia.ad.internal.http.movcache.MovCache;
import com.elvovia.ad.internal.media_config.MediaConfig;

/**
 * Plays the ad's cached movie on a TextureView. The movie plays while it is on screen and the
 * user has not paused it; a tick every 100 ms reports position, visible ratio and stalls.
 * Everything runs on the main thread.
 * <p>
 * The view moves between the inline layout and the full-screen dialog. A TextureView gives up its
 * SurfaceTexture when detached, so the texture is kept and handed back on the next attach, and the
 * player goes on drawing into it.
 */
final class MovieAdView extends BaseAdView {
    private static final int TICK_MS = 100;
    /**
     * Playing without progress for this long counts as a stall.
     */
    private static final int STALL_MS = 1000;

    private final CacheEntryReleaser cacheEntryReleaser;
    private final AdCache adCache;
    private final MovCache movCache;
    private final LoadedAd loadedAd;
    private final AdEventListener eventListener;
    /**
     * When true, completion seeks back to 0 and playback goes on instead of ending.
     */
    private final boolean loop;

    @Nullable
    private TextureView textureView;
    @Nullable
    private SurfaceTexture surfaceTexture;
    @Nullable
    private Surface surface;
    @Nullable
    private MoviePlayer player;
    @Nullable
    private CacheEntry cacheEntry;
    /**
     * Run once the player is prepared (see runWhenPrepared).
     */
    @Nullable
    private Runnable startTask;

    private boolean prepared = false;
    private boolean released = false;
    private boolean started = false;
    private boolean playing = false;
    /**
     * Set only by togglePause and cleared by play and replay; visibility alone never sets it.
     */
    private boolean userPaused = false;
    private boolean ended = false;
    /**
     * Stays true once the movie has completed, even after a replay or a loop.
     */
    private boolean viewThrough = false;
    private boolean stalled = false;
    private boolean soundEnabled = true;
    private int duration = 0;
    private int position = 0;
    /**
     * Milliseconds of playing ticks during which the position has not moved.
     */
    private int stallTime = 0;
    private double visibleRatio = 0.0;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (released) {
                return;
            }
            try {
                // A throwing tick is reported and the loop goes on; only release stops it.
                onTick();
            } catch (Throwable e) {
                Logger.reportError(e);
            }
            mainHandler.postDelayed(this, TICK_MS);
        }
    };

    MovieAdView(Context context, CacheEntryReleaser cacheEntryReleaser, AdCache adCache, LoadedAd loadedAd,
                MovCache movCache, AdEventListener eventListener, @Nullable ViewBounds viewBounds, boolean loop,
                AdDataStore adDataStore, AssetCache assetCache, MediaConfig mediaConfig, boolean setClick) {
        super(context, loadedAd.ad.adSize, viewBounds, adDataStore, mediaConfig, setClick);
        this.cacheEntryReleaser = cacheEntryReleaser;
        this.adCache = adCache;
        this.movCache = movCache;
        this.loadedAd = loadedAd;
        this.eventListener = eventListener;
        this.loop = loop;
    }

    /**
     * Runs once; AdController calls it again each time it re-attaches the view. The view owns its
     * SurfaceTexture (made as TextureView itself makes one), so the player is prepared at once,
     * before the view is on screen.
     */
    @Override
    void prepare() {
        // textureView is set only here, so a second call on re-attach returns at once.
        if (textureView != null) {
            return;
        }
        textureView = new TextureView(getContext());
        surfaceTexture = new SurfaceTexture(false);
        textureView.setSurfaceTexture(surfaceTexture);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            // Returning false keeps the texture alive when the TextureView detaches; returning
            // true hands it to the view to release.
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Kept while the view is between layouts; released with the view.
                return released;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        addContent(textureView);
        // openPlayer fetches the entry again, and the wait branch only delays the open; readiness
        // is not checked a second time.
        if (adCache.getEntry(loadedAd.ad.movieResource).isReady()) {
            openPlayer();
        } else {
            // A movie fresh from an ad check may still be downloading: the player opens after the
            // movie cache's queued downloads, back on the main thread.
            movCache.handler.post(new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The view may have been released while waiting, and then no player is
                            // opened.
                            if (!released) {
                                openPlayer();
                            }
                        }
                    });
                }
            });
        }
        // The tick starts with prepare, before the player is ready; refreshPlayback does nothing
        // until prepared is set.
        mainHandler.post(tick);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After a re-attach the TextureView may hold a different texture; the kept one is put back
        // so the player's surface still shows. Once released, the view leaves it alone.
        if (surfaceTexture != null && !released && textureView.getSurfaceTexture() != surfaceTexture) {
            textureView.setSurfaceTexture(surfaceTexture);
        }
        // The focus seen so far belongs to the window the view came from.
        onFocusChanged(hasWindowFocus());
    }

    private void openPlayer() {
        final CacheEntry entry = adCache.getEntry(loadedAd.ad.movieResource);
        // Marked in use under the entry's own lock; release clears the mark the same way.
        synchronized (entry.lock) {
            entry.inUse = true;
        }
        cacheEntry = entry;
        final MoviePlayer moviePlayer = new AndroidMoviePlayer(entry);
        player = moviePlayer;
        // All three listeners are set before prepare, so no callback from it is missed.
        moviePlayer.setOnErrorListener(new MoviePlayer.OnErrorListener() {
            @Override
            public boolean onError(MoviePlayer p, AdErrorException error) {
                fail(error);
                return true;
            }
        });
        moviePlayer.setOnPreparedListener(new MoviePlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MoviePlayer p) {
                onPlayerPrepared();
            }
        });
        moviePlayer.setOnCompletionListener(new MoviePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MoviePlayer p) {
                onPlayerCompleted();
            }
        });
        try {
            // The Surface wraps the view's own texture, so it lives through detaches; release()
            // frees it.
            surface = new Surface(surfaceTexture);
            moviePlayer.prepare(surface);
        } catch (AdErrorException e) {
            // A failing prepare takes the same path as a player error.
            fail(e);
        }
    }

    private void onPlayerPrepared() {
        // Guards against a callback that arrives after release.
        if (released) {
            return;
        }
        prepared = true;
        duration = player.getDuration();
        // Applies a sound choice made before the player was ready.
        player.setVolume(soundEnabled);
        final Runnable task = startTask;
        startTask = null;
        if (task != null) {
            mainHandler.post(task);
        }
        // Starts playing at once if the view is already on screen.
        refreshPlayback();
    }

    /**
     * Ended is set before the listener hears of the view-through, so a replay it starts clears it.
     */
    private void onPlayerCompleted() {
        if (released) {
            return;
        }
        playing = false;
        // The position takes the duration's value, so getCurrentPosition and a later close report
        // the end.
        position = duration;
        viewThrough = true;
        if (loop) {
            replayFromStart();
        } else {
            ended = true;
        }
        eventListener.onViewThrough(duration);
    }

    /**
     * A movie that cannot be played is dropped from the cache together with the ads that use it.
     */
    private void fail(AdErrorException error) {
        // The error reports the last position the tick saw. The entry goes to the releaser only
        // after release has stopped the player and cleared its in-use mark.
        final int lastPosition = position;
        final CacheEntry entry = cacheEntry;
        release();
        if (entry != null) {
            cacheEntryReleaser.release(entry);
        }
        eventListener.handleError(new AdError(error.errorCode, error.getMessage(), error), lastPosition);
    }

    private void onTick() {
        refreshPlayback();
        if (!playing) {
            return;
        }
        final int current = player.getCurrentPosition();
        // Volume and the visible ratio are reported on every playing tick, stalled or not.
        eventListener.onVolumeUpdate(current, visibleRatio);
        // Worked case: if the player stays at 5000 for ten ticks, stallTime reaches 1000 and
        // onStalled(5000) fires once. The next tick with a new position resets the count and sends
        // onRecovered before onPlayTime.
        if (current == position) {
            stallTime += TICK_MS;
            if (stallTime >= STALL_MS && !stalled) {
                stalled = true;
                eventListener.onStalled(current);
            }
            return;
        }
        stallTime = 0;
        position = current;
        if (stalled) {
            stalled = false;
            eventListener.onRecovered(current);
        }
        eventListener.onPlayTime(current);
    }

    /**
     * Plays while on screen, not paused by the user and not ended. Only the user's pause and
     * resume are reported (see togglePause()): the view also stops while it moves between layouts.
     */
    @Override
    void refreshPlayback() {
        if (!prepared || released) {
            return;
        }
        visibleRatio = getVisibleRatio();
        // Any one of the user's pause, the end, or being fully off screen stops playback; a ratio
        // just above 0 is enough to play.
        final boolean shouldPlay = !userPaused && !ended && visibleRatio > 0.0;
        if (shouldPlay && !playing) {
            player.start();
            playing = true;
            // Reset on each start, so time spent paused never counts toward a stall.
            stallTime = 0;
            if (!started) {
                started = true;
                eventListener.onVideoStart();
            }
        } else if (!shouldPlay && playing) {
            player.pause();
            playing = false;
        }
    }

    @Override
    void play() {
        userPaused = false;
        refreshPlayback();
    }

    /**
     * The user's pause/resume toggle; an ended movie is replayed instead (replay).
     */
    @Override
    void togglePause() {
        // Before the first start, or after the end, there is nothing to pause, so the toggle does
        // nothing.
        if (!started || ended) {
            return;
        }
        userPaused = !userPaused;
        // The refresh runs first, so the listener hears of the pause or resume after the player
        // has acted on it.
        refreshPlayback();
        if (userPaused) {
            eventListener.onPause(position);
        } else {
            eventListener.onResume(position);
        }
    }

    /**
     * Stops for good when the controller lets go of the view: the player, the cache entry and the
     * kept surface are released.
     */
    @Override
    void release() {
        // A second call returns here, so the player and surface are freed only once.
        if (released) {
            return;
        }
        released = true;
        mainHandler.removeCallbacks(tick);
        if (player != null) {
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
        }
        playing = false;
        // With prepared cleared, later seek, replay and sound calls leave the freed player alone.
        prepared = false;
        if (cacheEntry != null) {
            synchronized (cacheEntry.lock) {
                cacheEntry.inUse = false;
            }
        }
        // A texture the TextureView still holds is released by it, as released is now true.
        if (surfaceTexture != null && textureView.getSurfaceTexture() != surfaceTexture) {
            surfaceTexture.release();
        }
    }

    @Override
    boolean isPlaying() {
        return playing;
    }

    @Override
    void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        // Before preparation the choice is only stored; onPlayerPrepared applies it.
        if (prepared) {
            player.setVolume(enabled);
        }
    }

    @Override
    boolean isEnded() {
        return ended;
    }

    @Override
    boolean isPrepared() {
        return prepared;
    }

    /**
     * Seeking back from the end lets the movie play again.
     */
    @Override
    void seekTo(final int wherePosition) {
        if (!prepared) {
            return;
        }
        // The position updates only once the seek lands, so ticks in the meantime still compare
        // against the old one.
        player.seekTo(wherePosition, false, new Runnable() {
            @Override
            public void run() {
                position = wherePosition;
                stallTime = 0;
            }
        });
        // Cleared at once, so refreshPlayback can start the movie again straight away.
        ended = false;
        refreshPlayback();
    }

    @Override
    int getDuration() {
        return duration;
    }

    @Override
    int getCurrentPosition() {
        return position;
    }

    /**
     * Replays the movie from its start; AdController calls it on replay, telling whether playback
     * had ended, which needs nothing different here.
     */
    @Override
    void replay(boolean ended) {
        if (!prepared) {
            return;
        }
        // A replay plays even if the user had paused.
        userPaused = false;
        ended = false;
        replayFromStart();
    }

    private void replayFromStart() {
        // Once the seek lands, the position and stall count reset. The player is then started
        // here, without going through refreshPlayback, if it is on screen and not already playing.
        player.seekTo(0, loop, new Runnable() {
            @Override
            public void run() {
                position = 0;
                stallTime = 0;
                visibleRatio = getVisibleRatio();
                if (!playing && visibleRatio > 0.0) {
                    player.start();
                    playing = true;
                }
            }
        });
    }

    /**
     * Whether sound is on.
     */
    @Override
    boolean isSoundEnabled() {
        return soundEnabled;
    }

    @Override
    boolean isViewThrough() {
        return viewThrough;
    }

    /**
     * The task (tracking start) needs a prepared player, so it waits for one; null clears it.
     */
    @Override
    void runWhenPrepared(@Nullable Runnable r) {
        if (prepared) {
            if (r != null) {
                // Posted rather than run in place, so it runs on a later turn of the main thread.
                mainHandler.post(r);
            }
        } else {
            // Replaces any task already waiting; onPlayerPrepared posts it and clears it.
            startTask = r;
        }
    }

    /**
     * The visible share of the ad in percent.
     */
    @Override
    int getVisiblePercent() {
        // Rounded: a ratio of 0.456 gives 46.
        return (int) Math.round(visibleRatio * 100);
    }
}
