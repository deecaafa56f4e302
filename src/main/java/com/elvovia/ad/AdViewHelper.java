/*
 * Static helpers that build and animate the overlay views of an ad. They turn element configs into
 * text or image views, size them from the screen width and a set of ratios, and place them with
 * gravity taken from an alignment. processViews works as a toggle on a map owned by the caller
 * that links views to their display condition. If any ON_TAP view is still attached, all ON_TAP
 * views fade out and are detached; otherwise each one is added, faded in and can be hidden after a
 * delay. A view counts as "shown" exactly when getParent() is non-null, so adding and removing it
 * is what keeps that state.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvovia.ad.internal.ad.custom_layout.Alignment;
import com.elvovia.ad.internal.ad.custom_layout.ElementConfig;
import com.elvovia.ad.internal.ad.custom_layout.SizeRatios;
import com.elvovia.ad.internal.ad.custom_layout.TextConfig;
import com.elvovia.ad.internal.ad.format_config.DelayConfig;
import com.elvovia.ad.internal.ad.format_config.DisplayCondition;
import com.elvovia.ad.internal.cache.AssetCache;

import java.util.Collection;
import java.util.Map;

final class AdViewHelper {

    // helper for custom background
    static GradientDrawable createRoundedBackground(final int color) {
        // The corner radius is a fixed 5, in pixels. This same background is used for text
        // elements and for the video control bar.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(5);
        return bg;
    }

    @Nullable
    static View createAdView(
            final Context context,
            final AssetCache assetCache,
            final ElementConfig component) {
        // Returns null when the element's type has no matching sub-config or is unsupported, so
        // callers must skip null.
        switch (component.type) {
            case TEXT: {
                if (component.text == null) {
                    return null;
                }
                return createTextView(context, component.text);
            }
            case IMAGE: {
                if (component.image == null) {
                    return null;
                }
                return assetCache.createImageView(context, component.image);
            }
            default:
                return null;
        }
    }

    // returns params with sizes
    static FrameLayout.LayoutParams createLayoutParams(
            int orientation,
            SizeRatios sizeRatios,
            int uw) {
        final int w, h;
        // Height follows from the computed width, not from screen height, so the element keeps its
        // aspect ratio. For example, uw=1080, width ratio 0.9 and height ratio 0.111 give w=972
        // and h=(int)107.89=107, because the casts truncate.
        if (orientation == Orientation.PORTRAIT) {
            w = (int)(uw * sizeRatios.firstWidthRatio);
            h = (int)(w * sizeRatios.firstHeightRatio);
        } else {
            w = (int)(uw * sizeRatios.secondWidthRatio);
            h = (int)(w * sizeRatios.secondHeightRatio);
        }
        return new FrameLayout.LayoutParams(w,h);
    }

    // returns TextView
    private static TextView createTextView(
            final Context context,
            final TextConfig texts) {
        TextView textView = new TextView(context);
        textView.setText(texts.text);
        textView.setTextColor(ViewUtils.parseColor(texts.textColor));
        GradientDrawable bg = createRoundedBackground(ViewUtils.parseColor(texts.backgroundColor));
        // The text color is also used for the 1px border, so text and outline always match.
        bg.setStroke(1, ViewUtils.parseColor(texts.textColor));
        textView.setBackgroundDrawable(bg);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    static void fadeOutView(final View view, int millis) {
        // Follow-up work runs through a main-looper Handler, so it happens on the UI thread after
        // the animation callback has returned rather than inside it.
        final Handler handler = new Handler(Looper.getMainLooper());
        ViewUtils.cancelAnimation(view);
        final Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        // The fade always lasts 100 ms; millis only delays its start.
        fadeOut.setDuration(100);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.post(new SafeRunnable() { @Override public void execute() {
                    // Detaching the view makes getParent() null, which processTapView and
                    // processViews read as "not shown".
                    ViewUtils.removeFromParent(view);
                }});
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // A delay of 0 starts the fade at once. Animation.setDuration throws for a negative
        // duration, so millis must not be negative.
        if (millis == 0) {
            // animate immediately.
            view.startAnimation(fadeOut);
            return;
        }
        // animates after millis
        final Animation textVisible = new AlphaAnimation(1.0f, 1.0f);
        textVisible.setDuration(millis);
        textVisible.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                handler.post(new SafeRunnable() { @Override public void execute() {
                    view.startAnimation(fadeOut);
                }});
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(textVisible);
    }

    static void applyGravity(

            android.widget.FrameLayout.LayoutParams lp,
            final Alignment g) {
        // Adding Gravity.CENTER to TOP or BOTTOM only centers horizontally, because the vertical
        // bits of TOP and BOTTOM already contain those of CENTER_VERTICAL. Any alignment not
        // listed leaves lp.gravity as it was.
        switch (g) {
            case TOP_LEFT:
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case TOP_CENTER:
                lp.gravity = Gravity.TOP | Gravity.CENTER;
                break;
            case TOP_RIGHT:
                lp.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case MIDDLE_LEFT:
                lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;
            case MIDDLE_CENTER:
                lp.gravity = Gravity.CENTER;
                break;
            case MIDDLE_RIGHT:
                lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
            case BOTTOM_LEFT:
                lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case BOTTOM_CENTER:
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
                break;
            case BOTTOM_RIGHT:
                lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
        }
    }

    static void processTapView(
            final Map<View,DisplayCondition> viewBehaviors,
            final View view,
            final FrameLayout relativeLayout,
            @Nullable final DelayConfig behavior) {
        if (view == null) {
            return;
        }
        ViewUtils.cancelAnimation(view);
        // Views missing from the map are not touched further, although their animation has already
        // been cancelled.
        final DisplayCondition viewBehavior = viewBehaviors.get(view);
        if (viewBehavior == null) {
            return;
        }
        switch (viewBehavior) {
            case ON_TAP:
                // use view.getParent() to detect remained views
                if (view.getParent() == null) {
                    relativeLayout.addView(view);
                    Animation visible = ViewUtils.createFadeInAnimation();
                    view.startAnimation(visible);
                }
                // hideDelay is in milliseconds and schedules the automatic hide; 0 fades the view
                // out right away. Without it, the view stays until the next toggle or until
                // removeViews.
                if (behavior != null && behavior.hideDelay != null) {
                    // add animation
                    AdViewHelper.fadeOutView(view, behavior.hideDelay);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each view has its animation cancelled and is detached. The caller's collection is then
     * emptied, so those views are no longer tracked.
     */
    static void removeViews(Collection<View> views) {
        for (View v : views) {
            ViewUtils.cancelAnimation(v);
            ViewUtils.removeFromParent(v);
        }
        views.clear();
    }

    // shows the onTap views, or fades them out when one is still shown
    static void processViews(
            final Map<View,DisplayCondition> viewBehaviors,
            final FrameLayout relativeLayout,
            @Nullable final DelayConfig behavior) {
        // remained onTap views
        boolean remainedTap = false;
        // Stops at the first ON_TAP view that still has a parent; one such view is enough to
        // switch to hiding.
        for (Map.Entry<View,DisplayCondition> entry : viewBehaviors.entrySet()) {
            View view = entry.getKey();
            DisplayCondition viewBehavior = entry.getValue();
            // still exists
            if (viewBehavior == DisplayCondition.ON_TAP && view.getParent() != null) {
                remainedTap = true;
                break;
            }
        }
        // For example, two detached ON_TAP views are both shown on the first call. On the next
        // call, while either one is still attached, both fade out.
        if (!remainedTap) {
            // no onTap view is shown: show them
            processEachView(viewBehaviors, relativeLayout, behavior);
        } else {
            // fade out onTap views immediately
            for (Map.Entry<View,DisplayCondition> entry : viewBehaviors.entrySet()) {
                View view = entry.getKey();
                DisplayCondition viewBehavior = entry.getValue();
                if (viewBehavior == DisplayCondition.ON_TAP) {
                    fadeOutView(view, 0);
                }
            }
        }
    }

    /**
     * Entries that are not ON_TAP only have their animation cancelled inside processTapView.
     */
    private static void processEachView(
            final Map<View,DisplayCondition> viewBehaviors,
            final FrameLayout relativeLayout,
            @Nullable final DelayConfig behavior) {
        for (View view : viewBehaviors.keySet()) {
            processTapView(viewBehaviors, view, relativeLayout, behavior);
        }
    }
}
