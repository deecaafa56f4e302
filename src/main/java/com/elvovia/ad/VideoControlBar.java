/*
 * A video control bar drawn over a rounded, config-colored background. From left to right it holds
 * an optional row of buttons, the current-position text, a seek bar that stretches to fill the
 * space, the duration text and an optional second row of buttons. The constructor reads duration
 * and position from the controller's adView and picks large or small icons. It sizes the parts
 * from the screen width and rewrites the height ratio in sizeRatios to match the height it
 * actually used. The seek bar works in percent; a user drag is recorded only when seeking is
 * enabled, and the result goes to SeekListener when the touch ends. Buttons call back into the
 * controller, and getIcon chooses icons from the controller's current state.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvovia.ad.internal.ad.custom_layout.ControlBarConfig;
import com.elvovia.ad.internal.ad.custom_layout.ControlBarButtonType;
import com.elvovia.ad.internal.ad.custom_layout.SizeRatios;
import com.elvovia.ad.internal.util.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

class VideoControlBar extends FrameLayout {
    private static final String TAG = "com.elvovia.ad.ag";

    /**
     * progress is in the range 0 to 100. userInput is true only when a user change was recorded
     * while seeking was enabled.
     */
    interface SeekListener {
        void onSeekFinished(SeekBar seekBar,
                            int progress,
                            boolean userInput);
    }

    private final Context context;
    private final AdDialogController controller;
    /**
     * The width ratios stay at 0.9; the constructor replaces the height ratio for the current
     * orientation with the height it actually used.
     */
    final SizeRatios sizeRatios;
    final SeekBar seekBar;
    private final Bitmap pauseBitmap, playBitmap, replayBitmap,
            soundOnBitmap, soundOffBitmap;
    /**
     * Set when a user change is recorded and cleared when the touch ends, before the listener is
     * called.
     */
    boolean seeking;
    final TextView positionText; // show current position
    /**
     * Milliseconds, used as a divisor for the initial progress, so a duration of 0 throws
     * ArithmeticException in the constructor.
     */
    final int duration;
    /**
     * Buttons in the order they were created: left buttons in config order, then right buttons in
     * reverse config order.
     */
    final List<KeyValuePair<Object, ImageView>> buttonViews = new ArrayList<>();

    VideoControlBar(
            final Context context,
            final AdDialogController controller,
            final DeviceInfoProvider deviceInfoProvider,
            final ControlBarConfig config,
            final SeekListener seekListener) {
        super(context);
        this.context = context;
        this.controller = controller;
        this.duration = controller.adView.getDuration();
        final int position = controller.adView.getCurrentPosition();
        // select button bitmaps
        if (config.useLargeButtons) {
            this.pauseBitmap = ViewUtils.largePauseBitmap;
            this.playBitmap = ViewUtils.largePlayBitmap;
            this.replayBitmap = ViewUtils.largeReplayBitmap;
            this.soundOnBitmap = ViewUtils.largeSoundOnBitmap;
            this.soundOffBitmap = ViewUtils.largeSoundOffBitmap;
        } else {
            this.pauseBitmap = BitmapFactory.decodeResource(this.context.getResources(),
                    android.R.drawable.ic_media_pause);
            this.playBitmap = BitmapFactory.decodeResource(this.context.getResources(),
                    android.R.drawable.ic_media_play);
            this.replayBitmap = ViewUtils.replayBitmap;
            this.soundOnBitmap = ViewUtils.soundOnBitmap;
            this.soundOffBitmap = ViewUtils.soundOffBitmap;
        }
        // create seek bar and current/duration position display
        seekBar = new SeekBar(context);
        seekBar.setMax(100); // use int for range [0, 100]
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // progress last set by the user
            private int pendingProgress;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // only user input is remembered, and only when seeking is enabled
                    if (config.seekEnabled && fromUser) {
                        seeking = true;
                        this.pendingProgress = progress;
                    }
                } catch (Throwable t) {
                    Logger.reportError(t);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                try {
                    // touch is started, clear animation
                    Animation animation = getAnimation();
                    if (animation != null) {
                        animation.setAnimationListener(null);
                        animation.cancel();
                    }
                    clearAnimation();
                } catch (Throwable t) {
                    Logger.reportError(t);
                }
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // uses the pending progress only when seeking is true
                try {
                    // If no user change was recorded, because seeking is disabled or the touch did
                    // not move the thumb, the current progress is reported with userInput false.
                    int p; // pending progress
                    if (seeking)
                        p = this.pendingProgress;
                    else
                        p = seekBar.getProgress();
                    final boolean s = seeking;
                    seeking = false;
                    seekListener.onSeekFinished(seekBar,p,s);
                } catch (Throwable t) {
                    Logger.reportError(t);
                }
            }
        });
        // Integer percent: a position of 12000 ms with a duration of 30000 ms gives 1200000/30000
        // = 40. The product overflows once position passes about 21.4 million ms.
        seekBar.setProgress(position * seekBar.getMax() / duration);
        // layout adjustment
        this.sizeRatios = new SizeRatios();
        sizeRatios.firstWidthRatio = 0.9;
        sizeRatios.firstHeightRatio = 0.111;
        sizeRatios.secondWidthRatio = 0.9;
        sizeRatios.secondHeightRatio = 0.0625;

        int orientation = deviceInfoProvider.getOrientation();
        final int uw = deviceInfoProvider.getScreenWidth();
        deviceInfoProvider.getScreenHeight();
        // 48dp scaled by 10/9 in integer math when large buttons are used, otherwise 0. For
        // example, 144px becomes 160.
        final int soundAdjustSize
                = (config.useLargeButtons ? deviceInfoProvider.dpToPx(48)
                : 0) * 10 / 9;
        final int elemHeight, elemSize;
        if (orientation == Orientation.PORTRAIT) {
            // The tallest of the progress drawable's minimum height, bar width times height ratio,
            // and the large-button size. With uw=1080 this is max(…, 107, 0), or 160 with large
            // buttons.
            elemHeight =
                    Math.max(
                            Math.max(seekBar.getProgressDrawable().getMinimumHeight(),
                                    (int)(uw * sizeRatios.firstWidthRatio
                                            * sizeRatios.firstHeightRatio)),
                            soundAdjustSize);
            // One tenth of the bar width, for example 972/10=97, unless the large-button size is
            // bigger.
            elemSize =
                    Math.max(
                            (int)(uw * sizeRatios.firstWidthRatio) / 10,
                            soundAdjustSize);
            // int divided by double gives a fractional ratio. For example, 160/972 ≈ 0.1646, so
            // width times the new ratio gives back about elemHeight when
            // AdViewHelper.createLayoutParams uses these ratios.
            sizeRatios.firstHeightRatio = elemHeight / (uw * sizeRatios.firstWidthRatio);
        } else {
            elemHeight =
                    Math.max(
                            Math.max(seekBar.getProgressDrawable().getMinimumHeight(),
                                    (int)(uw * sizeRatios.secondWidthRatio *
                                            sizeRatios.secondHeightRatio)),
                            soundAdjustSize);
            elemSize =
                    Math.max(
                            (int)(uw * sizeRatios.secondWidthRatio) / 10,
                            soundAdjustSize
                                    );
            // The same rewrite for landscape. For example, the default 0.0625 on a 972px bar gives
            // 60px before the maximum is taken.
            sizeRatios.secondHeightRatio = elemHeight / (uw * sizeRatios.secondWidthRatio);
        }

        // text position
        positionText = new TextView(context);
        positionText.setText(formatTime(position));
        positionText.setTextColor(Color.WHITE);
        positionText.setGravity(Gravity.CENTER);
        positionText.setSingleLine(true);

        // text for duration
        TextView durationText = new TextView(context);
        durationText.setText(formatTime(duration));
        durationText.setTextColor(Color.WHITE);
        durationText.setGravity(Gravity.CENTER);
        durationText.setSingleLine(true);

        final LinearLayout sllayout;
        // Each button takes 9/10 of elemSize plus a margin of 1/20 on each side. With elemSize=97
        // that is 87+4+4 = 95px.
        if (config.leftButtons != null && config.leftButtons.size() > 0) {
            sllayout = new LinearLayout(this.context);
            sllayout.setOrientation(LinearLayout.HORIZONTAL);
            sllayout.setGravity(Gravity.CENTER_VERTICAL);
            for (int i=0;i<config.leftButtons.size();i++) {
                final ControlBarButtonType c = config.leftButtons.get(i);
                ImageView iv = null;
                // Other types, or a null icon from getIcon, leave iv null, and that entry is
                // skipped.
                switch (c) {
                    case PAUSE_RESUME: iv = createPlayPauseButton(); break;
                    case TOGGLE_SOUND: iv = createSoundButton(); break;
                }
                if (iv == null) continue;
                buttonViews.add(KeyValuePair.of(c, iv));
                LinearLayout.LayoutParams sllp =
                        new LinearLayout.LayoutParams(elemSize * 9 / 10,
                                elemSize * 9 / 10);
                sllp.setMargins(elemSize / 20, elemSize / 20,
                        elemSize / 20, elemSize / 20);
                sllayout.addView(iv, sllp);
            }
        } else {
            sllayout = null;
        }

        // uses the thumb's height for seekBar height
        final int seekBarHeight;
        // SeekBar.getThumb() exists only from API 16, so older devices use elemHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            seekBarHeight = seekBar.getThumb().getIntrinsicHeight();
        } else { // use height value
            seekBarHeight = elemHeight;
        }

        final LinearLayout sl2layout;
        if (config.rightButtons != null && config.rightButtons.size() > 0) {
            sl2layout = new LinearLayout(this.context);
            sl2layout.setOrientation(LinearLayout.HORIZONTAL);
            sl2layout.setGravity(Gravity.CENTER_VERTICAL);
            // Going backwards puts the last configured right button first. For example,
            // [PAUSE_RESUME, TOGGLE_SOUND] shows the sound button and then the pause button.
            for (int i=config.rightButtons.size()-1;i>=0;i--) {
                final ControlBarButtonType c = config.rightButtons.get(i);
                ImageView iv = null;
                switch (c) {
                    case PAUSE_RESUME: iv = createPlayPauseButton(); break;
                    case TOGGLE_SOUND: iv = createSoundButton(); break;
                }
                if (iv == null) {
                    continue;
                }
                buttonViews.add(KeyValuePair.of(c, iv));
                LinearLayout.LayoutParams sllp =
                        new LinearLayout.LayoutParams(elemSize * 9 / 10,
                                elemSize * 9 / 10);
                sllp.setMargins(elemSize / 20, elemSize / 20,
                        elemSize / 20, elemSize / 20);
                sl2layout.addView(iv, sllp);
            }
        } else {
            sl2layout = null;
        }

        LinearLayout innerLayout = new LinearLayout(context);
        innerLayout.setOrientation(LinearLayout.HORIZONTAL);
        innerLayout.setGravity(Gravity.CENTER);
        if (sllayout != null)
            innerLayout.addView(sllayout,
                new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
                ));
        innerLayout.addView(positionText,
                new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, elemHeight
                ));
        // Weight 1 gives the seek bar all the width the texts and button rows leave over.
        innerLayout.addView(seekBar,
                new LinearLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, seekBarHeight, 1.0f
                ));
        innerLayout.addView(durationText,
                new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, elemHeight
                ));
        if (sl2layout != null)
            innerLayout.addView(sl2layout,
                    new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
                    ));
        this.addView(innerLayout,
                new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT,
                        Gravity.CENTER));
        // The background of the whole bar, not of the individual buttons.
        GradientDrawable buttonBg = AdViewHelper.createRoundedBackground(
                ViewUtils.parseColor(config.backgroundColor));
        ViewUtils.setBackground(this,buttonBg);
    }

    // returns the bitmap for the given button type
    // null for unsupported types
    @Nullable
    Bitmap getIcon(Object buttonType) {
        // The replay icon wins whenever the controller has a secondary view, whether or not the
        // video is playing.
        final Bitmap playPauseBitmap;
        if (controller.hasSecondaryView())
            playPauseBitmap = this.replayBitmap;
        else
        if (controller.adView.isPlaying())
            playPauseBitmap = pauseBitmap;
        else
            playPauseBitmap = playBitmap;
        final Bitmap soundBitmap
                = controller.mediaController.soundEnabled.get()
                ? soundOnBitmap
                : soundOffBitmap;
        // A null or non-ControlBarButtonType value fails instanceof and returns null, as do types
        // without a case.
        if (buttonType instanceof ControlBarButtonType)
        switch ((ControlBarButtonType) buttonType) {
            case PAUSE_RESUME:
                return playPauseBitmap;
            case TOGGLE_SOUND:
                return soundBitmap;
        }
        return null;
    }


    @Nullable
    private ImageView createPlayPauseButton() {
        // The icon shows the controller's state at the moment the button is created.
        final Bitmap bitmap = getIcon(
                ControlBarButtonType.PAUSE_RESUME);
        if (bitmap == null) return null;
        ImageView pauseView = new ImageView(context);
        pauseView.setImageBitmap(bitmap);
        pauseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // While a secondary view is shown, a tap asks for a replay instead of toggling
                    // pause.
                    if (controller.hasSecondaryView()) {
                        controller.showReplay();
                    } else {
                        controller.mediaController.togglePause();
                    }
                } catch (Throwable t) {
                    Logger.reportError(t);
                }
            }
        });
        return pauseView;
    }

    /**
     * For example, 125500 ms gives minutes 2 and seconds (125500−120000)/1000=5, so "02:05".
     * Minutes are not capped, so 3725000 ms gives "62:05".
     */
    static String formatTime(int millis) {
        final int minutes = millis / 1000 / 60;
        final int seconds = (millis - minutes * 1000 * 60) / 1000;
        return String.format("%02d:%02d",minutes,seconds);
    }

    @Nullable
    private ImageView createSoundButton() {
        final Bitmap bitmap = getIcon(
                ControlBarButtonType.TOGGLE_SOUND);
        if (bitmap == null) return null;
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Sets the opposite of the current sound state. As in every listener here,
                    // errors are reported rather than thrown.
                    controller.setSoundEnabled(
                            !controller.mediaController.soundEnabled.get());
                } catch (Throwable t) {
                    Logger.reportError(t);
                }
            }
        });
        return imageView;
    }
}
