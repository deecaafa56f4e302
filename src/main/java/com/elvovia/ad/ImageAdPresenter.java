/*
 * Renders an image creative as up to five views in two containers. start() places the cached image
 * at imageRect when one exists, always places a bare click View at clickRect, and adds the corner
 * buttons to overlayLayout. Rectangles are given in ad units and scaled by
 * layoutMetrics.scaledSize over ad.adSize. Taps on the click area reach the FiveAdController as
 * clicks at the ad view's current position. destroy() detaches each view that start() created.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.Ad.AdAssetSet;
import com.elvovia.ad.internal.cache.AssetCache;

/**
 * Shows an image creative with a separate click rectangle and corner buttons. All views are
 * created in start(), and prepare() does nothing.
 */
class ImageAdPresenter implements AdContainer {

    private static final String TAG = "com.elvovia.ad.ak";

    private final Context context;
    private final LoadedAd loadedAd;
    private final FormatLayout layoutMetrics;
    private final BaseAdView adView;
    /**
     * Receives the image and the click area, each positioned by a top-left margin.
     */
    private final FrameLayout imageContainer;
    /**
     * Receives the corner buttons, which are positioned against the screen size or the scaled ad
     * area.
     */
    private final FrameLayout overlayLayout;
    private final FiveAdController eventDispatcher;
    /**
     * Supplies imageRect, which may be null, and clickRect, which start() uses without a null
     * check.
     */
    private final AdAssetSet.ImageLayout imageLayout;
    private final AssetCache imageCache;

    // assigned in start()
    @Nullable
    private ImageView imageView;

    @Nullable
    private View clickArea;

    @Nullable
    private View topRightView;

    @Nullable
    private View topLeftView;

    @Nullable
    private FrameLayout bottomRightView;

    /**
     * Only stores collaborators; no view exists until start() runs.
     */
    ImageAdPresenter(final Context context, final LoadedAd loadedAd,
                     final FormatLayout layoutMetrics, final BaseAdView adView,
                     final FrameLayout imageContainer, final FrameLayout overlayLayout,
                     final FiveAdController eventDispatcher,
                     final AdAssetSet.ImageLayout imageLayout, final AssetCache imageCache) {
        this.context = context;
        this.loadedAd = loadedAd;
        this.layoutMetrics = layoutMetrics;
        this.adView = adView;
        this.imageContainer = imageContainer;
        this.overlayLayout = overlayLayout;
        this.eventDispatcher = eventDispatcher;
        this.imageLayout = imageLayout;
        this.imageCache = imageCache;
    }


    @Override
    public final void start () {
        Ad ad = this.loadedAd.ad;
        // With no image resource or no image rectangle, the image is skipped, but the click area
        // and the buttons are still added.
        if (ad.imageResource != null && this.imageLayout.imageRect != null) {
            this.imageView = this.imageCache.createImageView(context, ad.imageResource);

            int w = this.imageLayout.imageRect.width.intValue() * this.layoutMetrics.scaledSize.width /
                    ad.adSize.width;
            int h = this.imageLayout.imageRect.height.intValue() * this.layoutMetrics.scaledSize.height /
                    ad.adSize.height;
            // Each value maps ad units onto the scaled size; e.g. a left edge of 40 in a 320-wide
            // ad shown 640 wide gives an 80 px margin, and integer division truncates any
            // fraction.
            int left = this.imageLayout.imageRect.left.intValue() * this.layoutMetrics.scaledSize.width /
                    ad.adSize.width;
            int top = this.imageLayout.imageRect.top.intValue() * this.layoutMetrics.scaledSize.height /
                    ad.adSize.height;
            FrameLayout.LayoutParams wp =
                    new FrameLayout.LayoutParams(w, h);
            // The right and bottom margins are zero, so the rectangle comes from its size plus its
            // top-left margin.
            wp.setMargins(left, top, 0, 0);
            this.imageContainer.addView(this.imageView, wp);

            // empty listener: makes the image view clickable without an action.
            this.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                }
            });
        }

        // Added after the image, so the FrameLayout draws it above the image and it receives taps
        // inside the click rectangle first.
        this.clickArea = new View(context);
        int w = this.imageLayout.clickRect.width.intValue() * this.layoutMetrics.scaledSize.width /
                ad.adSize.width;
        int h = this.imageLayout.clickRect.height.intValue() * this.layoutMetrics.scaledSize.height /
                ad.adSize.height;
        int left = this.imageLayout.clickRect.left.intValue() * this.layoutMetrics.scaledSize.width /
                ad.adSize.width;
        int top = this.imageLayout.clickRect.top.intValue() * this.layoutMetrics.scaledSize.height /
                ad.adSize.height;
        FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams(w, h);
        wp.setMargins(left, top, 0, 0);
        this.imageContainer.addView(this.clickArea, wp);
        this.clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // An exception from click handling is logged and not rethrown into the view's
                // touch dispatch.
                try {
                    eventDispatcher.onClick(adView.getCurrentPosition());
                }
                catch (Throwable t) {
                    Logger.reportError(t);
                }
            }
        });



        // This value may be null; in that case only interstitial formats get a button, the
        // top-right one, at the default size.
        AdAssetSet.CloseButtonConfig closeButtonConfig =
                FormatLayout.getCloseButtonConfig(
                        this.loadedAd.format, this.eventDispatcher.getLayoutConfig());

        // All three button views are created on each call, whether or not they end up added.
        this.topRightView = ViewUtils.createTopRightView(
                this.context, this.adView, this.eventDispatcher);
        this.topLeftView = ViewUtils.createTopLeftView(
                this.context, this.adView, this.eventDispatcher);
        this.bottomRightView = ViewUtils.createBottomRightView(this.context, this.eventDispatcher);

        boolean forInterstitial =
                this.loadedAd.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE ||
                        this.loadedAd.format == FiveAdFormat.INTERSTITIAL_PORTRAIT;

        boolean shouldShowTopRight =
                closeButtonConfig != null &&
                        (closeButtonConfig.topRightVisibility ==
                                AdAssetSet.ButtonVisibility.AFTER_VIEW_THROUGH ||
                                closeButtonConfig.topRightVisibility ==
                                        AdAssetSet.ButtonVisibility.ALL_TIME);
        boolean shouldShowTopLeft =
                closeButtonConfig != null &&
                        (closeButtonConfig.topLeftVisibility ==
                                AdAssetSet.ButtonVisibility.AFTER_VIEW_THROUGH ||
                                closeButtonConfig.topLeftVisibility ==
                                        AdAssetSet.ButtonVisibility.ALL_TIME);
        boolean shouldShowBottomRight =
                closeButtonConfig != null &&
                        (closeButtonConfig.bottomRightVisibility ==
                                AdAssetSet.ButtonVisibility.AFTER_VIEW_THROUGH ||
                                closeButtonConfig.bottomRightVisibility ==
                                        AdAssetSet.ButtonVisibility.ALL_TIME);

        // The default top-right size is 0.09375 of the screen width, e.g. 101 px on a 1080 px
        // screen.
        if (forInterstitial || shouldShowTopRight) {
            // always shown for interstitial formats, otherwise only when configured.
            int buttonSize = (int) (this.layoutMetrics.screenSize.width *
                    (
                            closeButtonConfig != null ? closeButtonConfig.topRightSize : 0.09375
                    ));
            this.overlayLayout.addView(this.topRightView, ViewUtils.createButtonLayoutParams(
                    AdAssetSet.ButtonPosition.TOP_RIGHT, buttonSize,
                    0,
                    this.layoutMetrics.screenSize.width, this.layoutMetrics.screenSize.height));
        }
        // closeButtonConfig is non-null here, because shouldShowTopLeft requires it.
        if (shouldShowTopLeft) {
            int buttonSize = (int) (this.layoutMetrics.screenSize.width *
                    closeButtonConfig.topLeftSize);
            this.overlayLayout.addView(this.topLeftView, ViewUtils.createButtonLayoutParams(
                    AdAssetSet.ButtonPosition.TOP_LEFT, buttonSize,
                    0,
                    this.layoutMetrics.screenSize.width, this.layoutMetrics.screenSize.height));
        }
        if (shouldShowBottomRight) {
            int buttonSize = (int) (this.layoutMetrics.screenSize.width *
                    closeButtonConfig.bottomRightSize);
            // The bottom-right button is placed against the end of the scaled ad area, offset plus
            // scaled size, rather than the screen.
            this.overlayLayout.addView(this.bottomRightView, ViewUtils.createButtonLayoutParams(
                    AdAssetSet.ButtonPosition.BOTTOM_RIGHT, buttonSize,
                    0,
                    this.layoutMetrics.offset.width + this.layoutMetrics.scaledSize.width,
                    this.layoutMetrics.offset.height + this.layoutMetrics.scaledSize.height));
        }
    }

    /**
     * There is nothing to preload, since start() creates every view itself.
     */
    @Override
    public final void prepare() {
        // no-op
    }

    /**
     * The fields keep their references after the views are detached.
     */
    @Override
    public final void destroy() {
        ViewUtils.removeFromParent(this.imageView);
        ViewUtils.removeFromParent(this.clickArea);
        ViewUtils.removeFromParent(this.topRightView);
        ViewUtils.removeFromParent(this.topLeftView);
        ViewUtils.removeFromParent(this.bottomRightView);
    }

    /**
     * Returns null until start() has run.
     */
    @Override
    public final FrameLayout getContainerView() {
        return bottomRightView;
    }
}
