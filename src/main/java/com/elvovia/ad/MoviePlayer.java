/*
 * Declares the contract for a player that draws one movie onto a Surface. prepare binds the player
 * to that surface and can fail with AdErrorException, and the playback calls then drive it. Four
 * listener types receive its events, and each is registered through a setter that takes a non-null
 * listener.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.view.Surface;

import com.elvovia.ad.internal.exception.AdErrorException;

/**
 * Plays one movie file onto a surface.
 */
interface MoviePlayer {
    interface OnCompletionListener {
        void onCompletion(MoviePlayer player);
    }

    interface OnErrorListener {
        /**
         * @return true when the error was handled
         */
        boolean onError(MoviePlayer player, AdErrorException error);
    }

    interface OnPreparedListener {
        void onPrepared(MoviePlayer player);
    }

    interface OnMovieStallListener {
    }

    void start();

    void seekTo(long positionMillis, boolean isLoop, @NonNull Runnable onSeekComplete);

    void setOnCompletionListener(@NonNull OnCompletionListener listener);

    void setOnErrorListener(@NonNull OnErrorListener listener);

    void setOnMovieStallListener(@NonNull OnMovieStallListener listener);

    void setOnPreparedListener(@NonNull OnPreparedListener listener);

    /**
     * Switches sound on or off as a whole instead of setting a level.
     */
    void setVolume(boolean on);

    void pause();

    void release();

    boolean isPlaying();

    /**
     * Duration and position are reported as int, while seekTo takes a long position.
     */
    int getDuration();

    int getCurrentPosition();

    void prepare(@NonNull Surface surface) throws AdErrorException;
}
