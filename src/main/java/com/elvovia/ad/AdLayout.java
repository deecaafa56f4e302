/*
 * Shows an ad as a letterboxed custom layout over an optional background image, with overlay
 * buttons and a seek bar on top. A ViewConfig, built from either custom-layout ad data or plain ad
 * data, supplies the portrait and landscape templates, images and control settings. After
 * construction, initLayout wires the CustomLayoutView and adds the children; each change in
 * measure specs then picks a template by aspect ratio, resizes it to fit and rebuilds the
 * overlays. Taps on the ad, the layout's areas and the buttons route into the player controller,
 * while playback progress flows back through onProgress and updateProgress to the layout, seek bar
 * and play/pause toggle. viewTimings records each overlay with its display condition so later
 * rebuilds and tap handling can find it.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.custom_layout.ActionType;
import com.elvovia.ad.internal.ad.custom_layout.Alignment;
import com.elvovia.ad.internal.ad.custom_layout.BlankContent;
import com.elvovia.ad.internal.ad.custom_layout.ComponentContent;
import com.elvovia.ad.internal.ad.custom_layout.ControlBarConfig;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutAction;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutComponent;
import com.elvovia.ad.internal.ad.custom_layout.SizeRatios;
import com.elvovia.ad.internal.ad.format_config.AdData;
import com.elvovia.ad.internal.ad.format_config.ClickBehavior;
import com.elvovia.ad.internal.ad.format_config.CustomLayoutAdData;
import com.elvovia.ad.internal.ad.format_config.DelayConfig;
import com.elvovia.ad.internal.ad.format_config.DisplayCondition;
import com.elvovia.ad.internal.ad.format_config.PlayPauseButtonConfig;
import com.elvovia.ad.internal.ad.format_config.PrimaryButtonConfig;
import com.elvovia.ad.internal.ad.format_config.ScreenOrientation;
import com.elvovia.ad.internal.ad.format_config.SecondaryButtonConfig;
import com.elvovia.ad.internal.ad.format_config.TapBehavior;
import com.elvovia.ad.internal.cache.AssetCache;
import com.elvovia.ad.internal.util.KeyValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* package */ class AdLayout extends FrameLayout implements TapListener, ProgressListener {

    private static final String TAG = AdLayout.class.toString();

    /* package */ static final class ViewConfig {
        /**
         * Settings read by AdLayout; the two layouts are always set, and the landscape values fall
         * back to the portrait ones when absent.
         */
        @NonNull final ScreenOrientation orientation;
        @NonNull final Boolean listenerEnabled;
        @NonNull final Boolean closeOnRedirect;
        @Nullable final TapBehavior tapBehavior;
        @Nullable final ClickBehavior elementMode;
        @Nullable final DelayConfig displayElements;
        @Nullable final PrimaryButtonConfig primaryButton;
        @Nullable final SecondaryButtonConfig secondaryButton;
        @Nullable final PlayPauseButtonConfig playPauseButton;
        @Nullable final ControlBarConfig seekBarConfig;

        @NonNull final CustomLayout portraitLayout;
        @NonNull final CustomLayout landscapeLayout;

        @Nullable final AdResource portraitImage;
        @Nullable final AdResource landscapeImage;

        /**
         * Maps a tap behavior to a layout action type; NONE and any value not listed (such as
         * DISPLAY_ELEMENTS) yield null.
         */
        private static ActionType toLayoutKind(final TapBehavior behavior) {
            switch (behavior) {
                case NONE :
                    return null;
                case PAUSE_RESUME :
                    return ActionType.PAUSE_RESUME;
                case REDIRECT :
                    return ActionType.REDIRECT;
                default:
                    return null;
            }
        }

        /**
         * Builds a one-screen layout the size of the ad: a blank component covering the whole
         * area, plus a full-area action when the tap behavior calls for one; for a 1280x720 ad
         * both span 0,0 to 1280x720.
         */
        private static CustomLayout buildLayout(final TapBehavior tapBehavior, final Ad adM) {
            final int width = adM.adSize.width, height = adM.adSize.height;

            // create a root click area (action)
            List<CustomLayoutAction> actions = new ArrayList<>();
            // NONE and DISPLAY_ELEMENTS leave the action list empty; any other behavior gets one
            // action spanning the whole ad.
            if (tapBehavior != TapBehavior.NONE && tapBehavior != TapBehavior.DISPLAY_ELEMENTS) {
                CustomLayoutAction action = new CustomLayoutAction(toLayoutKind(tapBehavior), 0, 0, 1, width, height, null, null);
                actions.add(action);
            }

            // create a blank background (component)
            List<CustomLayoutComponent> components = new ArrayList<>();
            ComponentContent content = ComponentContent.of(new BlankContent(null));
            CustomLayoutComponent component = new CustomLayoutComponent(content, 0, 0, 1, width, height, null);
            components.add(component);
            return new CustomLayout(width, height, components, actions);
        }

        /**
         * Copies custom-layout data; a missing landscape layout or image reuses the portrait one,
         * so choosing by aspect ratio later yields the portrait value instead of null.
         */
        ViewConfig(final CustomLayoutAdData dataR) {
            orientation = dataR.orientation;
            listenerEnabled = dataR.listenerEnabled;
            closeOnRedirect = dataR.closeOnRedirect;
            tapBehavior = dataR.tapBehavior;
            elementMode = dataR.elementMode;
            displayElements = dataR.displayElements;
            primaryButton = dataR.primaryButton;
            secondaryButton = dataR.secondaryButton;
            playPauseButton = dataR.playPauseButton;
            seekBarConfig = dataR.seekBarConfig;
            portraitLayout = dataR.portraitLayout;
            landscapeLayout = dataR.landscapeLayout != null ? dataR.landscapeLayout : dataR.portraitLayout;
            portraitImage = dataR.portraitImage;
            landscapeImage = dataR.landscapeImage != null ? dataR.landscapeImage : dataR.portraitImage;
        }

        /**
         * Plain ad data has no play/pause button and no background images, so initLayout adds no
         * image view, and one synthetic layout serves both orientations.
         */
        ViewConfig(final AdData dataA, final Ad adM) {
            orientation = dataA.orientation;
            listenerEnabled = dataA.listenerEnabled;
            closeOnRedirect = dataA.closeOnRedirect;
            tapBehavior = dataA.tapBehavior;
            elementMode = dataA.elementMode;
            displayElements = dataA.displayElements;
            primaryButton = dataA.primaryButton;
            secondaryButton = dataA.secondaryButton;
            playPauseButton = null; // not needed
            seekBarConfig = dataA.seekBarConfig;
            portraitLayout = buildLayout(dataA.tapBehavior, adM);
            landscapeLayout = portraitLayout;
            portraitImage = null; // no static images
            landscapeImage = null; // no static images
        }

    }

    /* package */ final int getOrientation() {
        // Combines the configured orientation with the display's current rotation to get an
        // ActivityInfo orientation constant.
        final ScreenOrientation orientation = config.orientation;
        final int rotation = ((WindowManager) activity.getSystemService("window")).getDefaultDisplay().getRotation();
        switch (orientation) {
            // Locks to whatever the screen shows now, e.g. ROTATION_90 gives
            // SCREEN_ORIENTATION_LANDSCAPE; an unexpected rotation falls back to portrait.
            case FIX_TO_CURRENT_ORIENTATION : {
                switch (rotation) {
                    case Surface.ROTATION_0 : return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    case Surface.ROTATION_90 : return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    case Surface.ROTATION_180 : return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    case Surface.ROTATION_270 : return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    default : return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            }
            case FIX_TO_PORTRAIT : {
                // Keeps upside-down portrait when already there; any other rotation, including 90
                // or 270, forces normal portrait.
                if (rotation != Surface.ROTATION_180) return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
            case FIX_TO_LANDSCAPE : {
                // Keeps reverse landscape only at ROTATION_270; every other rotation gives normal
                // landscape.
                if (rotation != Surface.ROTATION_270) return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
            default :
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    /**
     * Must run after construction, since the constructor attaches no children; it hands the layout
     * view to the holder and adds the background, the layout and the overlays in that order.
     */
    final void initLayout() {
        customLayout.tapListener = this;
        // The media listener is passed only when the config enables listeners; otherwise the
        // layout gets null.
        customLayout.setup(adView, adContext, viewCallback, layoutCallback, config.listenerEnabled ? mediaListener : null);
        adViewHolder.setLayout(customLayout);

        // initialize the static image background, if needed
        final AdResource bg = getWidth() > getHeight() ? config.landscapeImage : config.portraitImage;
        if (bg != null) {
            backgroundImage = assetCache.createImageView(activity, bg);
            // Added before the layout view, so FrameLayout draws it underneath.
            addView(backgroundImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // setup custom layout
        // NOTE: the custom layout is sized later in onMeasure
        addView(customLayout, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));

        // Overlays are added after the layout view so they draw on top of it.
        setupViews();
    }

    /**
     * Shared params that make the play or pause icon fill the toggle container.
     */
    private final FrameLayout.LayoutParams matchParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    /**
     * Last specs seen by onMeasure; both start at 0, so the first real measure pass always does
     * the template and size work.
     */
    private int lastWidthSpec, lastHeightSpec;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // Skips the work when the specs repeat, because setupViews detaches and recreates
            // every overlay.
            if (lastWidthSpec != widthMeasureSpec || lastHeightSpec != heightMeasureSpec) {
                lastWidthSpec = widthMeasureSpec;
                lastHeightSpec = heightMeasureSpec;
                final int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);

                // update the template
                final CustomLayout current = customLayout.layout;
                // A wider-than-tall area takes the landscape template; a square area takes the
                // portrait one.
                final CustomLayout template = w > h ? config.landscapeLayout : config.portraitLayout;
                if (current != template) {
                    customLayout.setLayoutTemplate(template);
                }

                // update the size
                final CustomLayout layout = customLayout.layout;
                // Fits the template inside w x h by comparing cross products without division;
                // layout 1280x720 in a 1080x1920 view gives 720*1080 < 1280*1920, so width-bound
                // 1080x607, while in 2400x1080 the test fails and it is height-bound 1920x1080.
                customLayout.setLayoutParams(layout == null ? new FrameLayout.LayoutParams(0, 0) :
                        layout.height * w < layout.width * h ?
                                new FrameLayout.LayoutParams(w, layout.height * w / layout.width, Gravity.CENTER) :
                                new FrameLayout.LayoutParams(layout.width * h / layout.height, h, Gravity.CENTER));

                // update the views
                setupViews();
            }
        } catch (Throwable e) {
            // Errors are reported and swallowed so super.onMeasure still runs and the measure pass
            // completes.
            Logger.reportError(e);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final void onProgress(final int currentPositionMillis, final int durationMillis) {
        // Forwards player progress to the layout view, which this class attaches in initLayout.
        customLayout.onProgress(currentPositionMillis, durationMillis);
    }

    /* package */ void clearViews() {
        // Removes only the layout view's children; the background and overlays stay attached.
        customLayout.removeAllViews();
    }

    // related objects, such as the listener
    private final Activity activity;
    private final BaseAdView adView;
    private final LoadedAd adContext;

    /**
     * Given to the layout view only when the config's listenerEnabled flag is set.
     */
    private final TouchHandler.ActionCallbacks mediaListener;

    // servers and controllers
    private final AdDialogController playerController;
    /**
     * Receives the layout view in initLayout.
     */
    private final AdViewHolder adViewHolder;

    // native web view
    @Nullable private HtmlAdPresenter.WebViewCallback viewCallback;
    /**
     * Passed through to the layout view for clicks on its areas.
     */
    private CustomLayoutView.AreaClickListener layoutCallback;

    // timings for overlay views
    final private Map<View, DisplayCondition> viewTimings = new HashMap<>();

    // video controls (play / pause / seek bar)
    @Nullable private VideoControlBar seekPanel = null;
    /**
     * Holds whichever of the play or pause views matches the current playback state.
     */
    @Nullable private FrameLayout toggleContainer = null;

    // interpreted ad configs
    private final ViewConfig config;
    /**
     * Supplies the view size and orientation used to size overlays.
     */
    private final DeviceInfoProvider screenInfo;

    private final AssetCache assetCache;

    /**
     * Renders the chosen template; its size is set in onMeasure, starting at 0x0.
     */
    private final CustomLayoutView customLayout;
    /**
     * Replaced by a cache-created image in initLayout when the config has a background for the
     * current shape.
     */
    private ImageView backgroundImage;

    /* package */ AdLayout(Activity activity, BaseAdView adView, LoadedAd context,
            AdDialogController controller, ViewConfig config, DeviceInfoProvider screenInfo,
            AdViewHolder adViewHolder, @Nullable HtmlAdPresenter.WebViewCallback viewCallback,
            CustomLayoutView.AreaClickListener layoutCallback,
            TouchHandler.ActionCallbacks mediaListener, AssetCache assetCache) {
        // Only stores collaborators; no child views are attached until initLayout runs.
        super(activity);

        this.activity = activity;
        this.adView = adView;
        this.adContext = context;
        this.playerController = controller;
        this.config = config;
        this.screenInfo = screenInfo;
        this.adViewHolder = adViewHolder;
        this.viewCallback = viewCallback;
        this.layoutCallback = layoutCallback;
        this.customLayout = new CustomLayoutView(activity);
        this.backgroundImage = new ImageView(activity);
        this.mediaListener = mediaListener;
        this.assetCache = assetCache;
    }

    /**
     * Sizes the overlay from its ratios against the current view width, applies the alignment as
     * gravity, then registers it with its display condition.
     */
    private void placeView(final View view, final SizeRatios size, final Alignment pos, final DisplayCondition d) {
        // note that the current width and height are used for layout placement.
        final int sw = screenInfo.getViewWidth(), sh = screenInfo.getViewHeight();
        screenInfo.getScreenWidth();
        FrameLayout.LayoutParams p = AdViewHelper.createLayoutParams(screenInfo.getOrientation(), size, sw);
        AdViewHelper.applyGravity(p, pos);
        addOverlayView(view, p, d);
    }

    /**
     * Rebuilds every overlay from the config; called on each size change, so the previous overlays
     * are detached first to avoid duplicates.
     */
    protected void setupViews() {

        // clear timed views
        AdViewHelper.removeViews(viewTimings.keySet());

        // tapping the ad itself runs the configured tap action
        setOnClickListener(new OnClickListener() {
            @Override public final void onClick(final View v) {
                try {
                    performTapAction();
                } catch (Throwable e) {
                    Logger.reportError(e);
                }
            }
        });

        // add in buttons
        if (config.primaryButton != null) {
            // The primary button dismisses the ad through the controller.
            final PrimaryButtonConfig b = config.primaryButton;
            final View v = AdViewHelper.createAdView(activity, assetCache, b.image);
            // A button is skipped when no view could be created for its image.
            if (v != null) {
                v.setOnClickListener(new OnClickListener() {
                    @Override public final void onClick(final View v) {
                        try {
                            playerController.dismiss();
                        } catch (Throwable e) {
                            Logger.reportError(e);
                        }
                    }
                });
                placeView(v, b.size, b.alignment, b.displayCondition);
            }
        }
        if (config.secondaryButton != null) {
            // The secondary button redirects, closing the ad if the config asks for it.
            final SecondaryButtonConfig b = config.secondaryButton;
            final View v = AdViewHelper.createAdView(activity, assetCache, b.image);
            if (v != null) {
                v.setOnClickListener(new OnClickListener() {
                    @Override public final void onClick(final View v) {
                        try {
                            playerController.redirect(config.closeOnRedirect);
                        } catch (Throwable e) {
                            Logger.reportError(e);
                        }
                    }
                });
                placeView(v, b.size, b.alignment, b.displayCondition);
            }
        }
        if (config.playPauseButton != null) {
            final PlayPauseButtonConfig b = config.playPauseButton;
            pauseView = AdViewHelper.createAdView(activity, assetCache, b.pauseImage);
            playView = AdViewHelper.createAdView(activity, assetCache, b.playImage);
            toggleContainer = new FrameLayout(activity);
            // Attaches the icon matching the current state; later updateProgress calls keep it in
            // sync after a toggle.
            updatePlayPauseView();
            toggleContainer.setOnClickListener(new OnClickListener() {
                @Override public final void onClick(final View v) {
                    try {
                        playerController.mediaController.togglePause();
                    } catch (Throwable e) {
                        Logger.reportError(e);
                    }
                }
            });
            placeView(toggleContainer, b.size, b.alignment, b.displayCondition);
        }
        if (config.seekBarConfig != null) {
            // The seek panel is recreated on each rebuild and reports finished seeks through the
            // listener below.
            seekPanel = new VideoControlBar(activity, playerController, screenInfo, config.seekBarConfig,
                    new VideoControlBar.SeekListener() {
                @Override
                public final void onSeekFinished(SeekBar seekBar, int newPosition, boolean fromUser) {
                    if (fromUser) {
                        // When the controller reports a secondary view, showReplay is called
                        // before seeking.
                        if (playerController.hasSecondaryView()) {
                            playerController.showReplay();
                        }

                        // a seek by the user while paused starts playback
                        if (!playerController.adView.isPlaying()) {
                            final BaseAdView currentView = playerController.mediaController.adViewRef.get();
                            if (currentView != null) {
                                currentView.play();
                            }
                        }

                        // scale the seek bar progress to the controller's range
                        playerController.seekTo(newPosition * playerController.adView.getDuration() / seekBar.getMax());
                    }
                    // Runs for every finished seek, programmatic ones included, so the bar stays
                    // shown and its hide delay starts over.
                    AdViewHelper.processTapView(viewTimings, seekPanel, AdLayout.this, config.displayElements);
                }
            });

            // The seek panel is always anchored at bottom centre; only its display condition comes
            // from the config.
            placeView(seekPanel, seekPanel.sizeRatios, Alignment.BOTTOM_CENTER, config.seekBarConfig.displayCondition);
        }
    }

    private View pauseView, playView;

    /**
     * Idempotent: it detaches the opposite icon and attaches the matching one only if it has no
     * parent, so calling it on every progress tick is cheap.
     */
    private void updatePlayPauseView() {
        if (toggleContainer != null && config.playPauseButton != null) {
            if (playerController.adView.isPlaying()) {
                // add the pause view
                ViewUtils.removeFromParent(playView);
                if (pauseView != null) {
                    if (pauseView.getParent() == null) {
                        toggleContainer.addView(pauseView, matchParams);
                    }
                }
            } else {
                // add the play view
                ViewUtils.removeFromParent(pauseView);
                if (playView != null) {
                    if (playView.getParent() == null) {
                        toggleContainer.addView(playView, matchParams);
                    }
                }
            }
        }
    }

    /**
     * Moves the bar, time label and icons to the given position; position and the panel's duration
     * must share a unit.
     */
    final void updateProgress(final int position) {
        if (seekPanel != null) {
            // Leaves the bar alone while the user drags it; e.g. max 1000, duration 30000,
            // position 7500 sets progress 250.
            if (!seekPanel.seeking) {
                seekPanel.seekBar.setProgress(seekPanel.seekBar.getMax() * position / seekPanel.duration);
            }
            seekPanel.positionText.setText(VideoControlBar.formatTime(position));

            // update any time-updating labels, if needed
            for (KeyValuePair<Object, ImageView> p : seekPanel.buttonViews) {
                final Bitmap b = seekPanel.getIcon(p.key);
                if (b != null) {
                    p.value.setImageBitmap(b);
                }
            }
        }
        updatePlayPauseView();
    }

    /* package */ final void performTapAction() {
        // Acts on elementMode rather than tapBehavior; a null mode makes taps a no-op.
        if (config.elementMode == null) {
            return;
        }
        switch (config.elementMode) {
            case DISPLAY_ELEMENTS :
                // show/hide overlay elements
                AdViewHelper.processViews(viewTimings, this, config.displayElements);
                break;
            case NONE :
                // do nothing
                break;
            case PAUSE_RESUME :
                // play or pause the ad
                playerController.mediaController.togglePause();
                break;
            case REDIRECT :
                // redirect
                playerController.redirect(config.closeOnRedirect);
                break;
        }
    }

    /**
     * Records the view's condition even when the view is not attached now, so rebuilds can detach
     * it and tap handling can show it later.
     */
    protected final void addOverlayView(final View v, final FrameLayout.LayoutParams params,
            final DisplayCondition d) {
        viewTimings.put(v, d);
        v.setLayoutParams(params);
        switch (d) {
            // ALWAYS overlays are attached immediately and stay.
            case ALWAYS:
                addView(v);
                break;
            case ON_TAP :
                // ON_TAP overlays start visible only when showInitially is set, and then fade out
                // after hideDelay if one is given; otherwise they wait for a tap.
                if (config.displayElements != null && config.displayElements.showInitially) {
                    addView(v);
                    if (config.displayElements.hideDelay != null) {
                        AdViewHelper.fadeOutView(v, config.displayElements.hideDelay.intValue());
                    }
                }
                break;
            // Any other condition is recorded without attaching the view.
            default:
                break;
        }
    }

    /* package */ final void refreshViews() {
        // Recreates all overlays from the config at the current size.
        setupViews();
    }

    /* package */ final void resetTimedViews() {
        // Detaches the recorded overlay views without recreating them.
        AdViewHelper.removeViews(viewTimings.keySet());
    }

    /* package */ final void rebuildViews() {
        // Same rebuild as refreshViews.
        setupViews();
    }

    @Override
    public final void onTap() {
        // Called by the layout view, whose tap listener is set in initLayout; takes the same path
        // as a click on this view.
        performTapAction();
    }
}
