/*
 * Gives two measures of an ad's presence: isVisible is a yes-or-no check of screen power and view
 * visibility, while getVisibleRatio is the share of a frame's area left uncovered. The ratio
 * starts from the frame's on-screen rectangle and walks up the parents, subtracting each sibling
 * drawn later. The remainder is kept as disjoint rectangles whose areas are summed.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.media_config.MediaConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Measures how much of an ad is on screen.
 */
public final class ViewVisibility {
    private ViewVisibility() {
    }

    /**
     * True while the screen is on and the view and all its ancestors are shown.
     */
    public static boolean isVisible(Context context, View view) {
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive() && view.isShown();
    }

    /**
     * The share of the frame's area that is on screen and not covered by a view drawn above it.
     * The ad's own views (and everything inside them) do not cover it. A share below the media
     * config's minimum counts as 0.
     */
    public static double getVisibleRatio(FrameLayout frame, @Nullable MediaConfig.ViewabilityConfig viewability,
                                         Collection<View> ownViews) {
        // The long product keeps large views from overflowing int.
        final long frameArea = (long) frame.getWidth() * frame.getHeight();
        final Rect rect = new Rect();
        // A zero-size frame, or one entirely off screen, returns 0 before any parent is walked,
        // which also rules out dividing by zero.
        if (frameArea == 0 || !frame.getGlobalVisibleRect(rect)) {
            return 0.0;
        }
        // The visible part as non-overlapping rectangles.
        List<Rect> visible = new ArrayList<>();
        // Copied because rect is reused for each sibling below.
        visible.add(new Rect(rect));
        View child = frame;
        ViewParent parent = frame.getParent();
        while (parent instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) parent;
            // When the parent belongs to the ad, none of its later children is subtracted.
            if (!ownViews.contains(group)) {
                // Later children are drawn above the branch that holds the frame.
                for (int i = group.indexOfChild(child) + 1; i < group.getChildCount(); i++) {
                    final View above = group.getChildAt(i);
                    // Only VISIBLE siblings with some on-screen area are cut; INVISIBLE or GONE
                    // siblings and own views leave the area alone, and transparency is not
                    // considered.
                    if (!ownViews.contains(above) && above.getVisibility() == View.VISIBLE
                            && above.getGlobalVisibleRect(rect)) {
                        visible = subtract(visible, rect);
                    }
                }
            }
            child = group;
            parent = group.getParent();
        }
        long visibleArea = 0;
        for (Rect r : visible) {
            visibleArea += (long) r.width() * r.height();
        }
        // For example, a 100x100 frame under a 100x40 sibling keeps 6000 of 10000 px, a ratio of
        // 0.6.
        final double ratio = (double) visibleArea / frameArea;
        // With minVisibleRatio at 0.5, a ratio of 0.6 is returned as is, while 0.4 would become 0.
        if (viewability != null && ratio < viewability.minVisibleRatio) {
            return 0.0;
        }
        return ratio;
    }

    /**
     * Each rectangle less the cut: the parts above and below it, and those left and right of it.
     */
    private static List<Rect> subtract(List<Rect> rects, Rect cut) {
        // Splits each rectangle into up to four disjoint pieces: full-width bands above and below
        // the cut, then side pieces limited to the rows the cut spans, so no area is counted
        // twice.
        final List<Rect> result = new ArrayList<>();
        for (Rect r : rects) {
            if (!Rect.intersects(r, cut)) {
                result.add(r);
                continue;
            }
            final int top = Math.max(r.top, cut.top);
            final int bottom = Math.min(r.bottom, cut.bottom);
            if (r.top < cut.top) {
                result.add(new Rect(r.left, r.top, r.right, cut.top));
            }
            if (cut.bottom < r.bottom) {
                result.add(new Rect(r.left, cut.bottom, r.right, r.bottom));
            }
            if (r.left < cut.left) {
                result.add(new Rect(r.left, top, cut.left, bottom));
            }
            if (cut.right < r.right) {
                result.add(new Rect(cut.right, top, r.right, bottom));
            }
        }
        return result;
    }
}
