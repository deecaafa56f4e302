/*
 * Draws playback progress as a ring over a filled oval. onProgress stores the position and
 * duration and requests a redraw, and onDraw turns their ratio into two arc sweeps. onSizeChanged
 * recomputes the drawing bounds, inset by 5 px.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutColors;

/**
 * 進捗と残り時間を円グラフで表示するビュー
 */
final class ProgressCircleView extends View implements ProgressListener {

    /**
     * Starting at 1 of 1 keeps the first draw from dividing by zero and shows a full progress
     * ring.
     */
    private int progress = 1;

    private int total = 1;

    private final Paint backgroundPaint;

    private final Paint progressPaint;

    private final Paint remainingPaint;

    private RectF bounds;

    ProgressCircleView(Context context, CustomLayoutColors colors) {
        super(context);

        this.remainingPaint = new Paint();
        this.remainingPaint.setColor(ViewUtils.parseColor(colors.remainingColor));
        this.remainingPaint.setStyle(Paint.Style.STROKE);

        this.progressPaint = new Paint();
        this.progressPaint.setColor(ViewUtils.parseColor(colors.progressColor));
        this.progressPaint.setStyle(Paint.Style.STROKE);
        this.progressPaint.setStrokeWidth(5);

        this.backgroundPaint = new Paint();
        this.backgroundPaint.setColor(ViewUtils.parseColor(colors.backgroundColor));

        // The size is still 0 here, so these bounds are a placeholder until onSizeChanged replaces
        // them.
        this.bounds = new RectF(5, 5, this.getWidth() - 5, this.getHeight() - 5);
    }

    @Override
    public final void onProgress(int currentPositionMillis, int durationMillis) {
        this.progress = currentPositionMillis;
        this.total = durationMillis;
        this.invalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(this.bounds, this.backgroundPaint);
        // Both arcs start at the top, because 270 and -90 degrees point to the same spot. Progress
        // 2500 of 10000 gives a 90 degree clockwise progress arc and a -270 degree remaining arc
        // drawn the other way.
        canvas.drawArc(this.bounds, 270, -(360 - 360 * this.progress / this.total), false, this.remainingPaint);
        canvas.drawArc(this.bounds, -90, 360 * this.progress / this.total, false, this.progressPaint);
    }

    @Override
    protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        try {

            // The 5 px inset keeps the 5 px progress stroke inside the view.
            this.bounds = new RectF(5, 5, width - 5, height - 5);
            this.invalidate();

        } catch (Throwable error) {
            Logger.reportError(error);
        }
    }
}
