/*
 * Builds a countdown badge: a ProgressCircleView fills the view and a centered single-line
 * TextView sits on top of it. onProgress writes the remaining whole seconds into the text, passes
 * the same position and duration to the circle, then invalidates. The text size is a fraction of
 * this view's height, chosen in the constructor from the duration and applied in onSizeChanged
 * once the real height is known.
 */
package com.elvovia.ad;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutColors;

import java.util.Locale;

final class CountdownLayout extends FrameLayout implements ProgressListener {

    // By default the countdown text takes 80% of the height of this view.
    private static final float defaultTextSizeRatio = 0.8f;

    private final TextView countdownText;

    private final ProgressCircleView progressCircle;

    private final float textSizeRatio;

    CountdownLayout(Context context, CustomLayoutColors colors, int durationMillis) {
        super(context);

        // progress circle layout
        this.progressCircle = new ProgressCircleView(context, colors);
        this.addView(this.progressCircle,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                ));

        // countdown text layout
        this.countdownText = new TextView(context);
        FrameLayout.LayoutParams textParams =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);
        // getHeight() is still 0 while the view is being built, so this first size is 0 until
        // onSizeChanged sets the real one.
        this.countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getHeight() * defaultTextSizeRatio);
        this.countdownText.setTextColor(ViewUtils.parseColor(colors.textColor));
        this.countdownText.setSingleLine();
        this.addView(this.countdownText, textParams);

        // Longer durations show more digits, so a smaller text size is used.
        float textSizeRatio;
        // For example, 120000 ms gives 0.5, 30000 ms gives 0.65 and 9000 ms gives 0.8.
        if (100000 <= durationMillis) {
            textSizeRatio = 0.5f;
        } else if (10000 <= durationMillis) {
            textSizeRatio = 0.65f;
        } else {
            textSizeRatio = defaultTextSizeRatio;
        }
        this.textSizeRatio = textSizeRatio;
    }

    @Override
    public final void onProgress(int currentPositionMillis, int durationMillis) {
        // Integer division drops the fraction: duration 15000 and position 2500 leave 12500 ms,
        // which shows as 12.
        this.countdownText.setText(String.format(
                Locale.ENGLISH, "%d",
                (durationMillis - currentPositionMillis) / 1000));
        this.progressCircle.onProgress(currentPositionMillis, durationMillis);
        this.invalidate();
    }

    @Override
    protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        try {

            // For example, a height of 40 px with ratio 0.65 gives 26 px text.
            this.countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    this.getHeight() * this.textSizeRatio);

        } catch (Throwable error) {
            Logger.reportError(error);
        }
    }
}
