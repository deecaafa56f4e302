/*
 * Keeps a bounce ad just below the foot of a scrolling view. Before every frame of that view, the
 * ad's Y translation is set to the scroll still left toward the bottom, so the ad rises into place
 * as the end of the content comes up. Loading, sizing and showing come from FiveAdInline.
 */
package com.elvovia.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * The bounce ad (FiveAdFormat.BOUNCE). The app lays it over the foot of a scrolling view (a
 * ScrollView, list, RecyclerView or WebView), as wide as it; the ad stays below its place by what
 * is left to scroll, so it comes up with the end of the content.
 */
public class FiveAdBounce extends FiveAdInline {
    private final View scrollingView;
    private final ScrollProgressCalculator calculator;

    public FiveAdBounce(Context context, String slotId, View scrollingView) {
        super(context, slotId, FiveAdFormat.BOUNCE);
        this.scrollingView = scrollingView;
        this.calculator = new ScrollProgressCalculator(scrollingView, View.FOCUS_DOWN);
        // Before each frame is drawn: a scroll, a fling or the content's growing all show there.
        scrollingView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                follow();
                return true;
            }
        });
    }

    private void follow() {
        // At the bottom the remaining scroll is 0 and the ad sits in place; Math.max keeps a
        // negative value from lifting it any higher.
        setTranslationY(Math.max(0, calculator.strategy.getScrollRemaining(scrollingView.getScrollY(), Integer.MAX_VALUE)));
    }
}
