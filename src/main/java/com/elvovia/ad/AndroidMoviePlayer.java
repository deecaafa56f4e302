/*
 * Plays a cached movie file through Android's MediaPlayer behind the MoviePlayer interface.
 * Callers register their listeners, call prepare with a surface, and can play once the prepared
 * listener fires, since preparation runs asynchronously. Every MediaPlayer callback is wrapped so
 * that a throwable from a listener goes to Logger.reportError. prepare reports its failures
 * through the stored error listener instead of throwing, so setOnErrorListener has to be called
 * first.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.cache.CacheEntry;
import com.elvovia.ad.internal.exception.AdErrorException;
import com.elvovia.ad.internal.util.ValueFuture;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class AndroidMoviePlayer implements MoviePlayer {
    private static final String TAG = "com.elvovia.ad.as";

    @NonNull
    private final CacheEntry cacheFile;
    @NonNull
    private final MediaPlayer mediaPlayer;

    // エラーハンドラは prepare() の失敗時に呼び出す必要がある
    private MoviePlayer.OnErrorListener errorListener;

    AndroidMoviePlayer(@NonNull final CacheEntry cacheFile) {
        this.cacheFile = cacheFile;
        this.mediaPlayer = new MediaPlayer();

        this.mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // The info callback returns false and takes no further action.
                new StringBuilder("Info what=").append(what).append(" extra=").append(extra);

                // 今のところ、通知したり特別な処理をしたりはしない
                return false;
            }
        });
    }

    @Override
    public void start() {
        this.mediaPlayer.start();
    }

    @Override
    public void seekTo(final long positionMillis, boolean isLoop, @NonNull final Runnable onSeekComplete) {
        // シークの完了を待たずにコールバックを呼び出す
        this.mediaPlayer.seekTo((int) positionMillis);
        onSeekComplete.run();
    }

    @Override
    public void setOnCompletionListener(@NonNull final MoviePlayer.OnCompletionListener listener) {
        this.mediaPlayer.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        try {
                            listener.onCompletion(AndroidMoviePlayer.this);
                        } catch (Throwable t) {
                            Logger.reportError(t);
                        }
                    }
                }
        );
    }

    @Override
    public void setOnErrorListener(@NonNull final MoviePlayer.OnErrorListener listener) {
        // エラーハンドラを保持する
        // prepare() の失敗時にエラーハンドラを呼び出す必要がある
        this.errorListener = listener;

        this.mediaPlayer.setOnErrorListener(
                new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        try {
                            // The listener's boolean is returned to MediaPlayer, which on false
                            // treats the error as unhandled and goes on to call the completion
                            // listener. The what and extra codes are carried inside the exception.
                            return
                                    listener.onError(
                                            AndroidMoviePlayer.this,
                                            new MediaPlayerException(
                                                    AdErrorCode.FULL_CACHE_MOVIE_PLAYER_MEDIA_PLAYER_EXCEPTION,
                                                    what, extra
                                            )
                                    );
                        } catch (Throwable t) {
                            Logger.reportError(t);
                            // A failing listener counts as unhandled.
                            return false;
                        }
                    }
                }
        );
    }

    @Override
    public void setOnMovieStallListener(@NonNull OnMovieStallListener listener) {
    }

    @Override
    public void setOnPreparedListener(@NonNull final MoviePlayer.OnPreparedListener listener) {
        this.mediaPlayer.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        try {
                            listener.onPrepared(AndroidMoviePlayer.this);
                        } catch (Throwable t) {
                            Logger.reportError(t);
                        }
                    }
                }
        );
    }

    @Override
    public void setVolume(boolean on) {
        // A single flag sets both channels to full volume or to mute.
        final float volume = on ? 1.0f : 0.0f;
        this.mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void pause() {
        this.mediaPlayer.pause();
    }

    @Override
    public void release() {
        // The surface is detached and the player reset before release frees it, and the instance
        // cannot be used afterwards.
        this.mediaPlayer.setSurface(null);
        this.mediaPlayer.reset();
        this.mediaPlayer.release();
    }

    @Override
    public boolean isPlaying() {
        return this.mediaPlayer.isPlaying();
    }

    @Override
    public int getDuration() { return this.mediaPlayer.getDuration(); }

    @Override
    public int getCurrentPosition() { return this.mediaPlayer.getCurrentPosition(); }

    @Override
    public void prepare(@NonNull final Surface surface) throws AdErrorException {
        try {
            // The file is made readable before it is used as a data source. On failure the
            // result's error code goes to the listener and the player is not touched.
            ValueFuture res = this.cacheFile.storage.cacheFiles.fileAccess.setReadable(this.cacheFile.fileName);
            if (!res.succeeded) {
                this.errorListener.onError(
                        this, new AdErrorException(res.error.code, "LocalCacheFile.setReadable failed", null)
                );
                return;
            }
            this.mediaPlayer.setDataSource(this.cacheFile.getDataSource());
            this.mediaPlayer.setSurface(surface);
            // This returns at once; readiness arrives later through the prepared listener.
            this.mediaPlayer.prepareAsync();
        } catch (IOException e) {
            this.errorListener.onError(
                    this,
                    new AdErrorException(
                            AdErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_DATA_EXCEPTION,
                            "Cannot open data source",
                            e
                    )
            );
        } catch (IllegalStateException e) {
            this.errorListener.onError(
                    this,
                    new AdErrorException(
                            AdErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_STATE_EXCEPTION,
                            "MediaPlayer throws IllegalStateException maybe short of GPU resources.",
                            e
                    )
            );
        }
    }
}
