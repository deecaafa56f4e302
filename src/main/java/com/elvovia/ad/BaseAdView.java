/*
 * Wraps an ad creative's views in an inner content frame and sizes and offsets that frame's
 * children so that a chosen part of the creative fills this view. It also tracks window focus and
 * extra overlay views to work out how much of the ad is visible. Subclasses supply playback
 * through the abstract methods, and the static factory picks a movie or image subclass from the
 * creative type. A new movie layout marks the layout dirty, so the next onMeasure recomputes the
 * shared child parameters and applies them to every child. Content additions, layout changes,
 * overlay registration and focus updates all synchronize on the shared lock object.
 */
package com.elvovia.ad;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.ad.AdSize;
import com.elvovia.ad.internal.ad.custom_layout.MovieLayout;
import com.elvovia.ad.internal.cache.AdCache;
import com.elvovia.ad.internal.cache.AssetCache;
import com.elvovia.ad.internal.http.movcache.MovCache;
import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.util.ViewSet;
import com.elvovia.ad.internal.view.ViewVisibility;

import java.util.concurrent.atomic.AtomicReference;

abstract class BaseAdView extends FrameLayout {

    private static final String logTag = BaseAdView.class.toString();

    /**
     * Action run on a click of the content frame; held in an AtomicReference so it can be set and
     * read without taking the lock.
     */
    final AtomicReference<Executable> clickHandler = new AtomicReference<>();
    protected final AdDataStore adDataStore;
    protected final Handler mainHandler;
    /**
     * Guards content additions, movieLayout and layoutDirty, the set of visible views and the
     * focus flag.
     */
    protected final Object lock = new Object();
    private final MediaConfig mediaConfig;
    private final Context context;
    /**
     * Inner frame holding every creative view; clicks are caught here and the visible ratio is
     * measured over it.
     */
    private final FrameLayout contentFrame;
    private final AdSize adSize;
    /**
     * One LayoutParams object shared by every child of contentFrame; onMeasure changes it in place
     * and applies it to each child again.
     */
    private final FrameLayout.LayoutParams contentParams;
    @Nullable
    private MovieLayout movieLayout = null;
    /**
     * The last measure specs, kept together with layoutDirty so onMeasure recomputes only when the
     * size changes or the layout was marked dirty.
     */
    private int lastWidthSpec;
    private int lastHeightSpec;
    private boolean layoutDirty = false;
    @NonNull
    private final ViewSet<View> viewSet;
    /**
     * Starts true; while false, getVisibleRatio reports 0.
     */
    private boolean windowFocused = true;
    /**
     * Null below API 18, where the attach and detach hooks skip registration under the same
     * version check.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener;
    abstract void release();

    abstract void togglePause();

    abstract void play();

    abstract boolean isPlaying();

    abstract void setSoundEnabled(boolean enabled);

    abstract void refreshPlayback();

    abstract boolean isEnded();

    abstract void prepare();

    abstract boolean isPrepared();

    abstract void seekTo(int wherePosition);

    abstract int getDuration();

    abstract int getCurrentPosition();

    abstract void replay(boolean ended);

    abstract boolean isSoundEnabled();

    abstract boolean isViewThrough();

    abstract void runWhenPrepared(Runnable r);

    abstract int getVisiblePercent();

    BaseAdView(Context context,
               @NonNull AdSize adSize,
               @Nullable ViewBounds viewBounds,
               AdDataStore adDataStore,
               MediaConfig mediaConfig,
               boolean setClick) {
        super(context);
        this.context = context;
        this.adSize = adSize;

        this.contentFrame = new FrameLayout(context);

        // initialize the handler
        this.mainHandler = new Handler(Looper.getMainLooper());

        this.adDataStore = adDataStore;
        this.mediaConfig = mediaConfig;

        this.viewSet = new ViewSet<>();

        // Without bounds, the content frame fills this view and the children start at 0x0 until
        // onMeasure sizes them. With bounds, the frame takes the container size, and negative
        // margins shift the content so that its point (offsetX, offsetY) sits at the frame's
        // top-left corner; for example, offsetX 40 gives leftMargin -40.
        if (viewBounds == null) {
            this.addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            this.contentParams = new FrameLayout.LayoutParams(0, 0);
        } else {
            this.addView(contentFrame, new LayoutParams(viewBounds.containerWidth, viewBounds.containerHeight));
            this.contentParams = new FrameLayout.LayoutParams(viewBounds.width, viewBounds.height);
            this.contentParams.leftMargin = -viewBounds.offsetX;
            this.contentParams.topMargin = -viewBounds.offsetY;
            this.contentParams.rightMargin = viewBounds.width - viewBounds.offsetX;
            this.contentParams.bottomMargin = viewBounds.height - viewBounds.offsetY;
        }

        // track window focus, which is taken into account for the visible ratio
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    BaseAdView.this.onFocusChanged(hasFocus);
                }
            };
        } else {
            this.windowFocusListener = null;
        }

        // register click handler
        if (setClick) {
            contentFrame.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Executable executable = BaseAdView.this.clickHandler.get();
                        if (executable != null) {
                            executable.execute();
                        }
                    } catch (Throwable e) {
                        Logger.reportError(e);
                    }
                }
            });
        }


    }

    /**
     * Every child gets the same shared params, so all content views share one size and one offset.
     */
    protected final void addContent(View view) {
        synchronized (this.lock) {
            this.contentFrame.addView(view, this.contentParams);
        }
    }

    final void setCustomLayout(@Nullable MovieLayout movieLayout) {
        synchronized (this.lock) {
            // Two nulls change nothing, and an equal non-null layout changes nothing. A new
            // non-null layout that differs from the old one, or null replacing a set layout,
            // stores the value and marks the layout dirty.
            if (movieLayout != null || this.movieLayout != null) {
                if (movieLayout == null || !movieLayout.equals(this.movieLayout)) {
                    this.layoutDirty = true;
                    this.movieLayout = movieLayout;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // Same specs and a clean layout keep the current child params, which avoids resetting
            // them on every measure pass.
            if (this.lastWidthSpec != widthMeasureSpec || this.lastHeightSpec != heightMeasureSpec || this.layoutDirty) {
                this.lastWidthSpec = widthMeasureSpec;
                this.lastHeightSpec = heightMeasureSpec;
                this.layoutDirty = false;
                int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
                int totalHeight = MeasureSpec.getSize(heightMeasureSpec);
                MovieLayout movieLayout = this.movieLayout;
                // With no movie layout the content fills the view from its origin.
                if (movieLayout == null) {
                    contentParams.width = totalWidth;
                    contentParams.height = totalHeight;
                    contentParams.topMargin = 0;
                    contentParams.leftMargin = 0;
                } else {
                    // The movie area is scaled up to fill the view. For example, with adSize
                    // 640x360, movieLayout 320x180 at (160, 90) and a 1280x720 view, the content
                    // becomes 2560x1440 with topMargin -(90*1440/360) = -360 and leftMargin
                    // -(160*2560/640) = -640; integer division truncates.
                    contentParams.width = totalWidth * this.adSize.width / movieLayout.width;
                    contentParams.height = totalHeight * this.adSize.height / movieLayout.height;
                    contentParams.topMargin = -(movieLayout.y * contentParams.height / this.adSize.height);
                    contentParams.leftMargin = -(movieLayout.x * contentParams.width / this.adSize.width);
                }

                // Each child gets the params again so the changed values take effect.
                for (int i = 0; i < this.contentFrame.getChildCount(); i ++) {
                    View v = this.contentFrame.getChildAt(i);
                    v.setLayoutParams(this.contentParams);
                }
            }

        } catch (Throwable e) {
            // Failures are reported, and super.onMeasure still runs so the view always gets a
            // measured size.
            Logger.reportError(e);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    final void addVisibleView(@NonNull View view) {
        synchronized (lock) {
            // A view already in the set is ignored.
            if (viewSet.toList().contains(view)) {
                return;
            }
            viewSet.add(view);
        }
    }

    protected final double getVisibleRatio() {
        // Returns 0 when the window lacks focus or ViewVisibility finds this view not visible;
        // otherwise it measures the content frame against the viewability config, counting the
        // registered extra views.
        if (windowFocused && ViewVisibility.isVisible(this.context, this)) {
            return ViewVisibility.getVisibleRatio(this.contentFrame, this.mediaConfig.viewability, viewSet.toList());
        }
        return 0.0;
    }

    /**
     * Stores the flag under the lock, then calls refreshPlayback outside it so the subclass can
     * react to the new focus state.
     */
    protected void onFocusChanged(boolean hasFocus) {
        synchronized (lock) {
            windowFocused = hasFocus;
        }
        refreshPlayback();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Registered on attach and removed on detach, so the listener is held only while the
            // view is in a window.
            this.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        }
    }

    /**
     * Size of the content, the offset of the shown window inside it, and the size of the container
     * frame, all in pixels, as used by the constructor.
     */
    static final class ViewBounds {
        final int width;
        final int height;
        final int offsetX;
        final int offsetY;
        final int containerWidth;
        final int containerHeight;

        ViewBounds(int width, int height, int offsetX, int offsetY, int containerWidth, int containerHeight) {
            this.width = width;
            this.height = height;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.containerWidth = containerWidth;
            this.containerHeight = containerHeight;
        }
    }

    /**
     * Movie ads get null view bounds and a false flag; image ads ignore the released-entry
     * callback, both movie caches and setClick. Any other creative type throws.
     */
    static BaseAdView create(Context context, CacheEntryReleaser cacheEntryReleaser, AdCache movieCache, LoadedAd loadedAd, MovCache movCache, AdEventListener adEventListener, AdDataStore adDataStore, AssetCache imageCache, MediaConfig mediaConfig, boolean setClick) {
        CreativeType type = loadedAd.ad.creativeType;
        switch (type){
            case MOVIE:
                return new MovieAdView(context, cacheEntryReleaser, movieCache, loadedAd, movCache, adEventListener, null, false, adDataStore, imageCache, mediaConfig, setClick);
            case IMAGE:
                return new ImageAdView(context, loadedAd, adEventListener, adDataStore, imageCache, mediaConfig);
            default:
                throw new RuntimeException("Unknown CreativeType: " + type.value);
        }
    }
}
