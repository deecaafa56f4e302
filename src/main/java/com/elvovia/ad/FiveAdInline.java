/*
 * Runs an inline ad through load, layout and display. loadAd keeps the loaded ad as pending and
 * asks for a layout, onMeasure gives the view the ad's height, and the first layout with a nonzero
 * size posts show. show builds the ad view and hands it to the FiveAdController, which holds the
 * state, the loaded ad and the end card. End cards start at view-through for movies and at once
 * for images; subclasses such as the bounce and interstitial wrappers reuse this flow.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.ad.Ad;

/**
 * An ad of the W320_H180, W300_H250 or IN_FEED format in the app's layout: as wide as the app lays
 * it out, as high as the ad's aspect ratio makes it. It shows itself once loaded and laid out.
 */
public class FiveAdInline extends FrameLayout {
    final FiveAdController controller;
    private final FiveAdFormat format;
    // Loaded and waiting for a layout with a size to show it in.
    @Nullable
    private LoadedAd pending;
    @Nullable
    private BaseAdView adView;

    public FiveAdInline(Context context, String slotId, FiveAdFormat format) {
        super(context);
        this.format = format;
        AdConfig config = AdManager.getInstance().config;
        // Built with the shared config's logger, stores, loader and browser choice, and with this
        // view as the container it fills.
        this.controller = new FiveAdController(context, config.logger, slotId, format, this, config.adStore,
                config, config.adLoader, config.useInternalBrowser) {
            @Override
            public void onViewThrough(int pos) {
                // Started first, so that a replay the view-through starts takes it down again.
                startEndCard();
                super.onViewThrough(pos);
            }
        };
    }

    public void setListener(AdEvent listener) {
        controller.setListener(listener);
    }

    /**
     * Loads an ad for the slot; the server is asked first where the slot's media config says so. The
     * listener hears onAdLoad or onAdError.
     */
    public void loadAd() {
        controller.loadAd(true, new AdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull LoadedAd ad) {
                // Replaces any ad still waiting; the requested layout is what leads to showing it.
                pending = ad;
                requestLayout();
            }
        });
    }

    public FiveAdState getState() {
        return controller.getState();
    }

    void close() {
        // The close carries the ad view's current position; with no ad view yet it is 0.
        controller.close(adView != null ? adView.getCurrentPosition() : 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LoadedAd la = controller.getLoadedAd();
        // Sized from the ad only while it is loaded or shown: a closed or failed ad takes no room.
        if (la != null && controller.getState() == FiveAdState.LOADED) {
            // For inline formats only the width counts: a 1080-wide view and a 320x180 ad give an
            // exact height of 1080*180/320 = 607.
            FormatLayout layout = new FormatLayout(MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getSize(heightMeasureSpec), format, la.ad.adSize);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(layout.screenSize.height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Read into a local because pending is cleared before the posted task runs.
        final LoadedAd la = pending;
        if (la != null && getWidth() > 0 && getHeight() > 0) {
            // Cleared at once so that later layout passes do not show the same ad again.
            pending = null;
            // Views are added after the layout pass, not inside it.
            post(new SafeRunnable() {
                @Override
                void execute() {
                    show(la);
                }
            });
        }
    }

    private void show(LoadedAd la) {
        AdConfig config = AdManager.getInstance().config;
        final BaseAdView view = BaseAdView.create(getContext(), config.cacheEntryReleaser, config.adCache, la,
                config.movCache, controller, config.adDataStore, config.assetCache,
                config.adStore.getMediaConfig(), true);
        // A click reports the position the ad view is at when it happens.
        view.clickHandler.set(new Executable() {
            @Override
            public void execute() {
                controller.onClick(view.getCurrentPosition());
            }
        });
        adView = view;
        // Its buttons and end cards, here and on the ad view, do not hide the ad.
        view.addVisibleView(this);
        view.addVisibleView(view);
        // The layout comes from the measured size, so the ad view fills the area onMeasure gave.
        controller.showAd(view, new FormatLayout(getWidth(), getHeight(), format, la.ad.adSize));
        if (la.ad.creativeType == CreativeType.IMAGE) {
            // An image has no view-through, and its view takes no clicks: its end card's click
            // area is there from the start.
            startEndCard();
        }
    }

    /**
     * Starts the end card the format's part of the asset set asks for: an HTML page, an image with
     * its click area, or a dialog.
     */
    private void startEndCard() {
        // A format whose layout config has no part for it, or none loaded, gets no end card.
        Ad.AdAssetSet.FormatSettings settings = FormatLayout.getFormatSettings(format, controller.getLayoutConfig());
        if (settings == null) {
            return;
        }
        AdConfig config = AdManager.getInstance().config;
        LoadedAd la = controller.getLoadedAd();
        FormatLayout layout = controller.adLayout.get();
        AdContainer card;
        // Only one end card starts, chosen in this order: an HTML end card, then an image layout,
        // then a dialog.
        if (settings.endCard != null) {
            card = new HtmlAdPresenter(getContext(), config.adCache, la, layout, adView, this, this, controller,
                    settings.endCard);
        } else if (settings.imageLayout != null) {
            // The image and click rects are in the ad's units, so they go on the ad view.
            card = new ImageAdPresenter(getContext(), la, layout, adView, adView, this, controller,
                    settings.imageLayout, config.assetCache);
        } else if (settings.dialog != null) {
            card = new AdDialogPresenter(getContext(), adView, controller, settings.dialog);
        } else {
            return;
        }
        // The controller keeps the card as its current end card before prepare and start run.
        controller.endCard = card;
        card.prepare();
        card.start();
    }
}
