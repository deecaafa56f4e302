/*
 * Tracks one gesture at a time, starting from ACTION_DOWN. The raw down point is stored and each
 * later event is measured against it, and the moved and dragging flags decide what the release
 * means. A tap is reported only when the finger never left the touch slop. A drag starts only when
 * ActionCallbacks exist and the motion is mostly downward. Every event is consumed, even when a
 * callback throws.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns a tap on the view into TouchCallback.onTap. With ActionCallbacks (full screen), dragging
 * the view down hides the timed overlays and closes the ad once released past a quarter of the
 * view's height; a shorter drag springs back and rebuilds the overlays.
 */
class TouchHandler implements View.OnTouchListener {

    interface TouchCallback {
        void onTap(float x, float y);
    }

    interface ActionCallbacks {
        void onResetTimedViews();

        void onRebuildViews();

        void onClose();
    }

    private final View view;
    private final TouchCallback touchCallback;
    @Nullable private final ActionCallbacks actionCallbacks;
    /**
     * Distance in pixels the finger may travel and still count as a tap; ViewConfiguration scales
     * it for the display.
     */
    private final int touchSlop;

    /**
     * Raw screen position of the last ACTION_DOWN. Raw coordinates stay fixed while the view
     * itself is translated during a drag.
     */
    private float downRawX, downRawY;
    private boolean moved;
    private boolean dragging;

    TouchHandler(View view, TouchCallback touchCallback, @Nullable ActionCallbacks actionCallbacks) {
        this.view = view;
        this.touchCallback = touchCallback;
        this.actionCallbacks = actionCallbacks;
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            // These deltas are computed before the switch, so on ACTION_DOWN they use the previous
            // gesture's origin and are ignored.
            final float dx = event.getRawX() - downRawX, dy = event.getRawY() - downRawY;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    moved = false;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        moved = true;
                    }
                    // A drag starts only once per gesture. The move must exceed the slop downward
                    // and be more vertical than horizontal: with a slop of 16, dx 5 and dy 30
                    // qualifies, but dx 40 and dy 30 does not.
                    if (!dragging && actionCallbacks != null && dy > touchSlop && dy > Math.abs(dx)) {
                        dragging = true;
                        actionCallbacks.onResetTimedViews();
                    }
                    if (dragging) {
                        // Clamped at zero, so moving back above the start point cannot push the
                        // view upward.
                        view.setTranslationY(Math.max(0, dy));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        // Closes when released more than a quarter of the height down. With a
                        // height of 800, dy 250 closes and dy 150 springs back.
                        endDrag(dy > view.getHeight() / 4f);
                    } else if (!moved) {
                        // getX and getY are relative to the view, unlike the raw values used to
                        // measure the gesture.
                        touchCallback.onTap(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        // A cancelled drag never closes; it always springs back.
                        endDrag(false);
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            Logger.reportError(e);
        }
        // Returns true for every event, even after an error, so the view keeps receiving the rest
        // of the gesture.
        return true;
    }

    /**
     * Only reached while dragging, and dragging is set only when actionCallbacks is non-null, so
     * the callbacks are present here. The translation is reset before the callbacks are told the
     * outcome.
     */
    private void endDrag(boolean close) {
        dragging = false;
        view.setTranslationY(0);
        if (close) {
            actionCallbacks.onClose();
        } else {
            actionCallbacks.onRebuildViews();
        }
    }
}
