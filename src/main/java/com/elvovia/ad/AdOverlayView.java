/*
 * Builds the ad's end-card style overlay. Each setupViews call tears down the views it added
 * before and the background image, then rebuilds them: a tap handler on the overlay itself, the
 * configured background image on the ad view, and a centered vertical column of configured
 * buttons. Each button passes its action to the dialog controller. Both click handlers catch every
 * Throwable and report it through Logger, so a failing action does not propagate out of the click
 * callback.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.ad.custom_layout.Alignment;
import com.elvovia.ad.internal.ad.format_config.AdButtonItem;
import com.elvovia.ad.internal.ad.format_config.AdData;
import com.elvovia.ad.internal.ad.format_config.DisplayCondition;
import com.elvovia.ad.internal.cache.AssetCache;

import java.util.HashMap;
import java.util.Map;

/**
 * 背景画像とボタンを表示するオーバーレイです。
 */
class AdOverlayView extends AdLayout {
    private static final String TAG = AdOverlayView.class.toString();

    /**
     * Views keyed here are detached from their parents at the start of each setupViews.
     */
    private final Map<View, DisplayCondition> visibilityByView = new HashMap<View, DisplayCondition>();

    @Nullable
    private VideoControlBar overlay = null;
    @Nullable
    private ImageView backgroundImage = null;

    private final Activity activity;

    private final BaseAdView adView;
    private final AdDialogController controller;
    private final AdData adData;
    private final DeviceInfoProvider displayMetrics;
    private final AssetCache cache;

    AdOverlayView(
            Activity activity,
            BaseAdView adView,
            LoadedAd loadedAd,
            AdDialogController controller,
            AdData adData,
            DeviceInfoProvider displayMetrics,
            AdViewHolder adViewHolder,
            CustomLayoutView.AreaClickListener areaClickListener,
            TouchHandler.ActionCallbacks actionCallbacks,
            AssetCache cache) {
        // The base class receives a ViewConfig built from adData and the loaded ad, and null for
        // one of its arguments.
        super(
                activity,
                adView,
                loadedAd,
                controller,
                new ViewConfig(adData, loadedAd.ad),
                displayMetrics,
                adViewHolder,
                null,
                areaClickListener,
                actionCallbacks,
                cache);
        this.activity = activity;
        this.adView = adView;
        this.controller = controller;
        this.adData = adData;
        this.displayMetrics = displayMetrics;
        this.cache = cache;
    }

    /**
     * Detaches the background image and clears the field, so the next setupViews creates a new one
     * instead of reusing a detached view.
     */
    @Override
    final void clearViews() {
        super.clearViews();
        ViewUtils.removeFromParent(backgroundImage);
        backgroundImage = null;
    }

    @Override
    protected final void setupViews() {
        super.setupViews();

        // Removes views left by an earlier setup, so repeated calls do not stack duplicate
        // overlays.
        AdViewHelper.removeViews(visibilityByView.keySet());

        ViewUtils.removeFromParent(backgroundImage);
        backgroundImage = null;

        // A tap anywhere on the overlay outside a button runs the base tap action.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AdOverlayView.this.performTapAction();
                } catch (Throwable e) {
                    Logger.reportError(e);
                }
            }
        });

        // The field was cleared just above, so a fresh image view is created on every setup
        // whenever adData has a background image.
        if (adData.backgroundImage != null && backgroundImage == null) {
            backgroundImage = cache.createImageView(activity, adData.backgroundImage);
            // The image goes onto the ad view, not this overlay, and fills it in both directions.
            adView.addView(
                    backgroundImage, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // A null or empty button list adds no column at all.
        if (adData.buttons != null && adData.buttons.size() > 0) {
            int width = displayMetrics.getScreenWidth();
            int height = displayMetrics.getScreenHeight();
            displayMetrics.getNavigationBarHeight();
            // Buttons are stacked vertically and centered on the overlay.
            LinearLayout endCard = new LinearLayout(activity);
            endCard.setOrientation(LinearLayout.VERTICAL);

            for (final AdButtonItem buttonItem : adData.buttons) {
                View v = AdViewHelper.createAdView(activity, cache, buttonItem.image);
                // A button whose image yields no view is dropped, so the column may hold fewer
                // buttons than configured, or none.
                if (v == null) {
                    continue;
                }

                // Each button is sized against the full screen width, not the overlay's own bounds.
                FrameLayout.LayoutParams params = AdViewHelper.createLayoutParams(displayMetrics.getOrientation(), buttonItem.size, width);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // REDIRECT passes the ad's closeOnRedirect flag to the controller. Any
                            // action not listed is ignored.
                            switch (buttonItem.action) {
                                case EXIT_FULL_SCREEN:
                                    controller.dismiss();
                                    break;
                                case REDIRECT:
                                    controller.redirect(adData.closeOnRedirect);
                                    break;
                                case REPLAY:
                                    controller.showReplay();
                                    break;
                                default:
                                    break;
                            }
                        } catch (Throwable e) {
                            Logger.reportError(e);
                        }
                    }
                });
                // Only the computed width and height are copied into the linear layout params; any
                // other settings on params are not carried over.
                endCard.addView(v, new LinearLayout.LayoutParams(params.width, params.height));
            }

            // WRAP_CONTENT sizes the column to its buttons, and the gravity then centers it.
            FrameLayout.LayoutParams linearLayoutPararms = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            AdViewHelper.applyGravity(linearLayoutPararms, Alignment.MIDDLE_CENTER);
            // The column is registered with ALWAYS as its display condition.
            addOverlayView(endCard, linearLayoutPararms, DisplayCondition.ALWAYS);
        }
    }
}
