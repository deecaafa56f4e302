/*
 * Wraps a CustomLayoutView and its CustomLayoutAdController in a FrameLayout. The app's listener,
 * load, sound and close calls are passed on to the controller and its adController. The controller
 * is built with the shared config that AdManager holds when this view is constructed.
 */
package com.elvovia.ad;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A custom-layout ad for one slot, shown inline in the app's layout at the given width; its
 * height follows the ad's layout (0 until the ad is loaded).
 */
public class FiveAdCustomLayout extends FrameLayout {
    private final CustomLayoutAdController controller;
    private final int width;

    public FiveAdCustomLayout(Context context, String slotId, int width) {
        super(context);
        this.width = width;
        CustomLayoutView view = new CustomLayoutView(context);
        addView(view);
        this.controller = new CustomLayoutAdController(context, slotId, view, AdManager.getInstance().config);
    }

    public void setListener(AdEvent listener) {
        controller.adController.setListener(listener);
    }

    /**
     * Loads an ad for the slot; the server is asked first where the slot's media config says so.
     */
    public void loadAd() {
        controller.loadAd(true);
    }

    public void enableSound(boolean enabled) {
        controller.adController.applySound(enabled);
    }

    public void close() {
        controller.adController.closeCurrentAd();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width fixed at construction wins over whatever the parent offers. The height is
        // asked of the controller on every measure, so it changes once an ad arrives.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(controller.scaleToLayout(width), MeasureSpec.EXACTLY));
    }
}
