/*
 * Lays a template of positioned components over an ad: text, images, HTML, animated image
 * sequences, progress bars, countdowns and the ad's own movie view, with template coordinates
 * scaled to the view's real size. setup stores the ad view and listeners and installs a touch
 * handler, setLayoutTemplate installs a template and drops cached component views, and addAdView
 * adds the ad view itself. layoutElements, called from onMeasure, onProgress and addAdView, sorts
 * components by z-index and shows or hides each one by playback position, sound and play state. It
 * creates missing views lazily and keeps the child order in line with z-order. Taps are matched
 * against the template's action areas, and the highest-priority area under the finger wins.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.custom_layout.ComponentKind;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutAction;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutComponent;
import com.elvovia.ad.internal.ad.custom_layout.ElementConditions;
import com.elvovia.ad.internal.ad.custom_layout.ImageSequence;
import com.elvovia.ad.internal.ad.custom_layout.MovieLayout;
import com.elvovia.ad.internal.ad.custom_layout.TextElement;
import com.elvovia.ad.internal.ad.custom_layout.TimeRange;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.cache.AdCache;
import com.elvovia.ad.internal.cache.AssetCache;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CustomLayoutView extends FrameLayout implements ProgressListener, AdViewHost {

    /**
     * Ad view whose state drives the display conditions; while it is null, shouldShow hides every
     * conditional element and taps are ignored.
     */
    @Nullable BaseAdView contentView;

    interface AreaClickListener {
        void onAreaClick(CustomLayoutAction action, int position);
    }

    /**
     * Called for taps that fall outside every shown action area.
     */
    TapListener tapListener;

    @Nullable private TouchHandler.ActionCallbacks touchListener;
    @Nullable private HtmlAdPresenter.WebViewCallback htmlClickListener;
    private static final String logTag = "com.elvovia.ad.bl";
    /**
     * Views built for each component and reused across layout passes; movie components are never
     * stored here.
     */
    private final HashMap<CustomLayoutComponent, View> layoutViews = new HashMap<>();
    @Nullable CustomLayout layout;
    private LoadedAd adResponse;
    private final AssetCache imageCache;
    private final Context context;
    private final Handler mainHandler;
    private final AdCache adCache;
    /**
     * Specs from the last onMeasure, so a new layout pass runs only when they change.
     */
    private int lastWidthSpec;
    private int lastHeightSpec;

    CustomLayoutView(Context context) {
        // Uses the shared config from the AdManager instance.
        this(context, AdManager.getInstance().config);
    }

    CustomLayoutView(Context context, AdConfig adConfig) {
        super(context);
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.adCache = adConfig.adCache;
        this.imageCache = adConfig.assetCache;
    }

    private WebView createHtmlView(FormatConfig formatConfig) {
        // setup must have supplied the HTML callback before any HTML component is laid out, or
        // this throws.
        if (this.htmlClickListener == null) {
            throw new RuntimeException("mHtmlClickCallback must not be null");
        }
        WebView webView = new WebView(context);
        HtmlAdPresenter.setupWebView(webView, this.adCache, formatConfig, null, this.htmlClickListener);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setVisibility(View.VISIBLE);
        return webView;
    }

    /**
     * Creates a sequence of images that are shown one after the other using the delay set in imageSequence.intervalMs
     */
    private FrameLayout createImageSequence(final ImageSequence imageSequence) {
        // An empty sequence gives null, so the component is neither placed nor cached and is tried
        // again on the next pass.
        if (imageSequence.images.size() == 0) {
            return null;
        }
        final FrameLayout container = new FrameLayout(this.context);

        // Each execute shows the image at index, building its view on first use and keeping it in
        // images so loops reuse it, then reposts itself after intervalMs. With 3 images and no
        // loop, indexes 0, 1 and 2 are shown, index reaches 3 and reposting stops with the last
        // image left on screen. With loop set, index wraps to 0 and the cycle runs until
        // setLayoutTemplate removes the handler's callbacks.
        new SafeRunnable() {
            private final ImageView[] images = new ImageView[imageSequence.images.size()];
            private int index = 0;
            @Override
            final void execute() {
                ImageView v = images[index];
                if (v == null && imageSequence.images.size() > index) {
                    AdResource resource = imageSequence.images.get(index);
                    v = imageCache.createImageView(context, resource);
                    images[index] = v;
                }
                // Existing children are detached first so that only the current image stays in the
                // container.
                for (int i = 0; i < container.getChildCount(); i++) {
                    View child = container.getChildAt(i);
                    ViewUtils.removeFromParent(child);
                }
                container.addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                index++;
                if (index >= imageSequence.images.size() && imageSequence.loop) {
                    index = 0;
                }
                if (index < imageSequence.images.size()) {
                    mainHandler.postDelayed(this, imageSequence.intervalMs);
                }
            }
        }.run();
        return container;
    }

    private TextView createTextView(TextElement textElement) {
        // Each "<br>" marker becomes a newline; alignments other than CENTER, START and END throw.
        // The last argument is true when the element has no horizontal padding.
        final String transformedText = textElement.text.replace("<br>", "\n");
        int gravity;
        switch (textElement.alignment) {
            case CENTER: gravity = Gravity.CENTER; break;
            case START: gravity = Gravity.START; break;
            case END: gravity = Gravity.END; break;
            default:
                throw new RuntimeException("Unsupported gravity " + textElement.alignment);
        }
        return ViewUtils.createTextView(context, transformedText, textElement.textColor, textElement.backgroundColor, gravity, textElement.maxLines, textElement.fontStyle, textElement.horizontalPadding == null);
    }

    /**
     * An element is shown only when all three checks pass: time range, sound, and play state. A
     * missing time range means no time limit, and any unhandled enum value hides the element.
     */
    private boolean shouldShow(int position, ElementConditions conditions) {
        if (this.contentView == null) {
            return false;
        }
        if (conditions.timeRange != null) {
            TimeRange timeRange = conditions.timeRange;
            switch(timeRange.type) {
                case ALL_TIME:
                    break;
                case START_MS_TO_BEFORE_VIEW_THROUGH:
                    // Both start-based ranges hide the element when startMs is absent. For
                    // START_END with startMs 2000 and endMs 5000, the element shows for 2000 <=
                    // position < 5000; a null endMs leaves the range open.
                    if (timeRange.startMs == null) {
                        return false;
                    }
                    if (position < timeRange.startMs) {
                        return false;
                    }
                    if (this.contentView.isViewThrough()) {
                        return false;
                    }
                    break;
                case START_END:
                    if (timeRange.startMs == null) {
                        return false;
                    }
                    if (position < timeRange.startMs) {
                        return false;
                    }
                    if (timeRange.endMs != null && timeRange.endMs <= position) {
                        return false;
                    }
                    break;
                case AFTER_VIEW_THROUGH:
                    if (!this.contentView.isViewThrough()) {
                        return false;
                    }
                    break;
                case BEFORE_VIEW_THROUGH:
                    if (this.contentView.isViewThrough()) {
                        return false;
                    }
                    break;
                default:
                    return false;
            }
        }
        // Sound condition, checked against the ad view's current sound state.
        switch (conditions.muteCondition) {
            case ONLY_WHEN_DISABLED:
                if (this.contentView.isSoundEnabled()) {
                    return false;
                }
                break;
            case ONLY_WHEN_ENABLED:
                if (!this.contentView.isSoundEnabled()) {
                    return false;
                }
                break;
            case ALWAYS:
                break;
            default:
                return false;
        }
        // Play-state condition, checked against whether the ad view is playing at this moment.
        switch (conditions.playbackCondition) {
            case ONLY_WHEN_PAUSED:
                if (this.contentView.isPlaying()) {
                    return false;
                }
                break;
            case ONLY_WHEN_PLAYING:
                if (!this.contentView.isPlaying()) {
                    return false;
                }
                break;
            case ALWAYS:
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Returns the movie layout of the first MOVIE component that carries a movie, or null, which
     * makes BaseAdView fill its whole area.
     */
    private static MovieLayout findMovieLayout(CustomLayout layout) {
        for (CustomLayoutComponent component : layout.components) {
            if (component.content.kind == ComponentKind.MOVIE) {
                if (component.content.movie != null) {
                    return component.content.movie.movieLayout;
                }
            }
        }
        return null;
    }

    /**
     * Finds the action area (with the highest priority) that contains coordinate (x, y)
     */
    @Nullable
    CustomLayoutAction findClickedArea(int playTime, List<CustomLayoutAction> actions, float x, float y) {
        if (this.layout == null || this.contentView == null) {
            return null;
        }
        // Action areas are in template units; the scale converts them to view pixels. With a
        // template 320 wide and a view 640 wide, xScale is 2, so an area with x 10 and width 50
        // covers pixels 20 to 120 inclusive.
        final double xScale = (double) this.getWidth() / this.layout.width;
        final double yScale = (double) this.getHeight() / this.layout.height;
        CustomLayoutAction bestLayoutAction = null;
        for (CustomLayoutAction layoutAction: actions) {
            // Actions whose conditions fail at this play time cannot be hit.
            if (layoutAction.conditions != null && !shouldShow(playTime, layoutAction.conditions)) {
                continue;
            }
            if (layoutAction.x * xScale <= x && x <= (layoutAction.x + layoutAction.width) * xScale) {
                if (layoutAction.y * yScale <= y && y <= (layoutAction.y + layoutAction.height) * yScale) {
                    if (bestLayoutAction == null) {
                        bestLayoutAction = layoutAction;
                        continue;
                    }
                    // Only a strictly higher priority replaces the current best, so on a tie the
                    // action earlier in the list wins.
                    if (bestLayoutAction.priority < layoutAction.priority) {
                        bestLayoutAction = layoutAction;
                    }
                }
            }
        }
        return bestLayoutAction;
    }

    @Override
    public final void onProgress(int currentPositionMillis, int durationMillis) {
        // The listener's two values are the playback position and the duration (AdController's
        // progress update). Forwards them to created views that listen for them, then lays out
        // again at this view's current size.
        for (Map.Entry<CustomLayoutComponent, View> entry : this.layoutViews.entrySet()) {
            if (entry.getValue() instanceof ProgressListener) {
                ProgressListener progressListener = (ProgressListener) entry.getValue();
                progressListener.onProgress(currentPositionMillis, durationMillis);
            }
        }
        // The overlay is laid out at the view's current size, using the new position to check
        // conditions.
        this.layoutElements(currentPositionMillis, this.getWidth(), this.getHeight());
    }

    /**
     * Layout the elements that will show on top of the ad.
     */
    void layoutElements(int position, int layoutWidth, int layoutHeight) {
        // position is the playback position used to evaluate element conditions.
        if (this.layout == null) {
            return;
        }
        if (layoutWidth == 0 || layoutHeight == 0) {
            // view not created, don't layout elements
            return;
        }
        // Sorts the template's own list in place by ascending zIndex, so components later in the
        // list end up on top.
        Collections.sort(this.layout.components, new Comparator<CustomLayoutComponent>() {
            @Override
            public int compare(CustomLayoutComponent object, CustomLayoutComponent t1) {
                return object.zIndex - t1.zIndex;
            }
        });

        // track component position in child list
        int outOfOrder = 0;
        int componentChildIndex = 0;

        for (CustomLayoutComponent component : this.layout.components) {

            View view = this.layoutViews.get(component);
            // Hidden components lose their parent but stay cached, so showing them again re-adds
            // the same view.
            if (component.conditions != null && !shouldShow(position, component.conditions)) {
                ViewUtils.removeFromParent(view);
                continue;
            }

            if (view == null) {
                // this view has not been created, so create it
                switch (component.content.kind) {
                    case TEXT:
                        if (component.content.text != null) {
                            view = this.createTextView(component.content.text);
                        }
                        break;
                    case IMAGE:
                        if (component.content.image != null) {
                            ImageView imageView = this.imageCache.createImageView(context, component.content.image);
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            view = imageView;
                        }
                        break;
                    case MOVIE:
                        // The ad view is used only once addAdView has made it a child of this
                        // view.
                        if (contentView != null && contentView.getParent() == this) {
                            view = contentView;
                        }
                        break;
                    case HTML:
                        if (component.content.html != null) {
                            view = this.createHtmlView(component.content.html);
                        }
                        break;
                    case ANIMATED_IMAGE:
                        if (component.content.animatedImage != null) {
                            view = this.createImageSequence(component.content.animatedImage);
                        }
                        break;
                    case PROGRESS_BAR:
                        if (component.content.progressBar != null) {
                            view = new DualImageLayout(context, this.imageCache, component.content.progressBar);
                        }
                        break;
                    case COUNT_CIRCLE:
                        if (component.content.countCircle != null) {
                            // The countdown is built from the ad's duration, which requires setup
                            // to have stored the loaded ad.
                            view = new CountdownLayout(this.context, component.content.countCircle, this.adResponse.ad.duration);
                        }
                        break;
                }
                // When no view could be built because content was missing, nothing is cached and
                // creation is tried again on the next pass.
                if (view != null) {
                    // cache newly created view, but not when it's movie, as it might change over time
                    if (component.content.kind != ComponentKind.MOVIE) {
                        this.layoutViews.put(component, view);
                    }
                }
            }

            if (view != null) {
                // Template units are scaled to pixels with integer division; for example, a width
                // of 120 in a 360-wide template on a 1080-pixel view gives 360 px.
                int width = layoutWidth * component.width / this.layout.width;
                if (component.content.kind == ComponentKind.TEXT) {
                    // styling the text
                    TextView textView = (TextView) view;
                    TextElement textElement = component.content.text;
                    // A text component without text is not placed and does not advance
                    // componentChildIndex.
                    if (textElement == null) {
                        continue;
                    }
                    Float padding = null;
                    Float textSize = null;
                    // Padding scales with the width ratio, so 8 units at 1080/360 gives 24 px on
                    // each side. The width then becomes WRAP_CONTENT so the text sizes itself, and
                    // the alignment is combined with vertical centering.
                    if (textElement.horizontalPadding != null) {
                        padding = (float)textElement.horizontalPadding * layoutWidth / this.layout.width;
                    }
                    if (padding != null) {
                        textView.setPadding(padding.intValue(), 0, padding.intValue(), 0);
                        width = LayoutParams.WRAP_CONTENT;
                        int gravity = Gravity.CENTER;
                        switch (textElement.alignment) {
                            case CENTER:
                                break;
                            case START:
                                gravity = Gravity.START;
                                break;
                            case END:
                                gravity = Gravity.END;
                                break;
                        }
                        textView.setGravity(gravity | Gravity.CENTER_VERTICAL);
                    }

                    if (textElement.textSize != null) {
                        // Text size uses the same ratio and is set in pixels; 12 units at 1080/360
                        // gives 36 px.
                        textSize = (float)textElement.textSize * layoutWidth / this.layout.width;
                    }
                    if (textSize != null) {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                }

                int height = layoutHeight * component.height / this.layout.height;
                LayoutParams contentParams = new LayoutParams(width, height);
                contentParams.leftMargin = layoutWidth * component.x / this.layout.width;
                contentParams.topMargin = layoutHeight * component.y / this.layout.height;

                // The movie view always takes this branch because it is already a child. New
                // params are applied only when the size or a margin differs, which avoids needless
                // layout requests.
                if (component.content.kind == ComponentKind.MOVIE || view.getParent() == this) {
                    // view is already added to parent, update layout parameters if necessary

                    LayoutParams existingParams = (LayoutParams) view.getLayoutParams();
                    boolean isDifferent = !( contentParams.width == existingParams.width
                                          && contentParams.height == existingParams.height
                                          && contentParams.leftMargin == existingParams.leftMargin
                                          && contentParams.topMargin == existingParams.topMargin);
                    if (isDifferent) {
                        view.setLayoutParams(contentParams);
                    }

                    if (outOfOrder == 0) {
                        if (indexOfChild(view) != componentChildIndex) {
                            outOfOrder = 1;
                        }
                    }

                    if (outOfOrder != 0) {
                        bringChildToFront(view);
                    }
                } else {
                    // view not added to parent, add it
                    this.addView(view, contentParams);
                }

                // Counts only the views placed in this pass, so hidden and missing components do
                // not shift the expected indexes.
                componentChildIndex ++;
            }
        }
    }

    /**
     * Add the ad movie view to the layout
     */
    @Override
    public final void addAdView(BaseAdView adView) {
        // This overlay is registered as an extra view for the ad's visibility ratio; when a
        // template is already set, the movie crop is applied and the elements are laid out at
        // once.
        this.addView(adView);
        adView.addVisibleView(this);
        if (layout != null) {
            adView.setCustomLayout(CustomLayoutView.findMovieLayout(layout));
            this.layoutElements(adView.getCurrentPosition(), getWidth(), getHeight());
        }
    }

    /**
     * Must be called before layout of HTML or countdown components, which read the stored callback
     * and loaded ad.
     */
    final void setup(BaseAdView contentView,
                      LoadedAd response,
                      @Nullable HtmlAdPresenter.WebViewCallback htmlClickListener,
                      AreaClickListener areaClickListener,
                      @Nullable final TouchHandler.ActionCallbacks touchListener) {
        this.getParent();
        this.contentView = contentView;
        this.adResponse = response;
        this.htmlClickListener = htmlClickListener;
        this.touchListener = touchListener;

        this.setClickable(true);
        TouchHandler.TouchCallback callback = new TouchHandler.TouchCallback() {
            @Override
            public void onTap(float x, float y) {
                // Taps outside every action area go to tapListener. Taps inside go to the area
                // listener with the playback position read at tap time.
                if (layout == null || CustomLayoutView.this.contentView == null) {
                    return;
                }
                // The position is read once, so the hit test and the area listener see the same
                // value.
                final int currentPosition = CustomLayoutView.this.contentView.getCurrentPosition();
                CustomLayoutAction clickedArea = findClickedArea(currentPosition, layout.actions, x, y);
                if (clickedArea == null) {
                    if (tapListener != null) {
                        tapListener.onTap();
                    }
                    return;
                }

                areaClickListener.onAreaClick(clickedArea, currentPosition);
            }
        };

        // Touches go through TouchHandler, which reports taps to the callback above and gestures
        // to touchListener.
        this.setOnTouchListener(new TouchHandler(this, callback, touchListener));
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Set the custom layout template that will be shown
     */
    final void setLayoutTemplate(CustomLayout layout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.isInLayout();
        }
        this.layout = layout;

        if (this.contentView != null) {
            // The ad view gets the new template's movie crop, which marks its layout dirty.
            this.contentView.setCustomLayout(CustomLayoutView.findMovieLayout(this.layout));
        }

        // Cached views belong to the old template, so they are detached and dropped to be rebuilt
        // on the next layout pass, and their image sequences stop.
        this.mainHandler.removeCallbacksAndMessages(null);
        for (Map.Entry<CustomLayoutComponent, View> layoutView : this.layoutViews.entrySet()) {
            ViewUtils.removeFromParent(layoutView.getValue());
        }
        this.layoutViews.clear();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            if (layout == null || contentView == null) {
                return false;
            }
            // Touches are intercepted when they land on an active action area or when a gesture
            // listener exists, so this view's touch handler gets them instead of the child
            // underneath.
            CustomLayoutAction clickedArea = findClickedArea(contentView.getCurrentPosition(), layout.actions, ev.getX(), ev.getY());
            return (clickedArea != null) || (touchListener != null);
        } catch (Throwable e) {
            Logger.reportError(e);
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // On a spec change the layout pass runs at the new size and current position, or at
            // position 0 without an ad view. Failures are reported, and super.onMeasure still
            // runs.
            if (lastWidthSpec != widthMeasureSpec || lastHeightSpec != heightMeasureSpec) {
                lastWidthSpec = widthMeasureSpec;
                lastHeightSpec = heightMeasureSpec;
                int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
                int totalHeight = MeasureSpec.getSize(heightMeasureSpec);
                int currentPosition = 0;
                if (contentView != null) {
                    currentPosition = contentView.getCurrentPosition();
                }
                this.layoutElements(currentPosition, totalWidth, totalHeight);
            }
        } catch (Throwable e) {
            Logger.reportError(e);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
