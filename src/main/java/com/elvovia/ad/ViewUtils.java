/*
 * Static helpers that build and lay out ad controls and keep no state of their own. The icon
 * bitmaps load once, when the class initialises, from resources beside it. The corner buttons are
 * round TextViews from createLabelButton. The close button calls the controller with the ad view's
 * current position, and a sound click passes the button's own frame to the controller's
 * setSoundEnabled. createButtonLayoutParams computes the same corner positions for a FrameLayout
 * parent or for a child of a WebView.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvovia.ad.internal.ad.Ad.AdAssetSet.ButtonPosition;
import com.elvovia.ad.internal.ad.custom_layout.FontStyle;

/**
 * Static view helpers: colours, view removal, animations, corner buttons and the control icons.
 */
final class ViewUtils {

    // Control icons, shipped as Java resources next to this class.
    static final Bitmap largePauseBitmap = loadBitmap("large_pause.png");
    static final Bitmap largePlayBitmap = loadBitmap("large_play.png");
    static final Bitmap largeReplayBitmap = loadBitmap("large_replay.png");
    static final Bitmap largeSoundOnBitmap = loadBitmap("large_sound_on.png");
    static final Bitmap largeSoundOffBitmap = loadBitmap("large_sound_off.png");
    static final Bitmap replayBitmap = loadBitmap("replay.png");
    static final Bitmap soundOnBitmap = loadBitmap("sound_on.png");
    static final Bitmap soundOffBitmap = loadBitmap("sound_off.png");

    private static Bitmap loadBitmap(String name) {
        // The name is resolved relative to this class's package, because Class.getResourceAsStream
        // treats a name without a leading slash that way.
        return BitmapFactory.decodeStream(ViewUtils.class.getResourceAsStream(name));
    }

    /**
     * Parses "#RRGGBB" or "#AARRGGBB".
     */
    static int parseColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so bad
        // colour data fails the caller.
        return Color.parseColor(color);
    }

    static void removeFromParent(@Nullable View view) {
        // Does nothing for null, or for a view whose parent is not a ViewGroup, such as a detached
        // view.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Cancels the view's animation without running its listener.
     */
    static void cancelAnimation(View view) {
        final Animation animation = view.getAnimation();
        if (animation != null) {
            // The listener is detached first because cancelling an animation calls its
            // onAnimationEnd. Clearing the listener keeps that end-of-animation work from running.
            animation.setAnimationListener(null);
            animation.cancel();
        }
        // Also detaches the animation from the view, so a later getAnimation returns null.
        view.clearAnimation();
    }

    static Animation createFadeInAnimation() {
        final Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        // A 100 ms fade from fully transparent to opaque.
        fadeIn.setDuration(100);
        return fadeIn;
    }

    static float getScale(WebView webView) {
        return webView.getScale();
    }

    static void setBackground(View view, Drawable background) {
        // setBackground exists from API 16 on; older versions use setBackgroundDrawable, which has
        // the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

    /**
     * With ellipsize, text beyond maxLines ends in an ellipsis.
     */
    static TextView createTextView(Context context, String text, String textColor, String backgroundColor,
            int gravity, int maxLines, FontStyle fontStyle, boolean ellipsize) {
        final TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(parseColor(textColor));
        textView.setBackgroundColor(parseColor(backgroundColor));
        // Vertical centring is always added, so gravity only needs its horizontal part. For
        // example, Gravity.LEFT gives text that is left-aligned and vertically centred.
        textView.setGravity(gravity | Gravity.CENTER_VERTICAL);
        textView.setMaxLines(maxLines);
        // The typeface is always Typeface.DEFAULT; only the style changes with fontStyle.
        textView.setTypeface(Typeface.DEFAULT, toTypefaceStyle(fontStyle));
        if (ellipsize) {
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        return textView;
    }

    private static int toTypefaceStyle(FontStyle fontStyle) {
        switch (fontStyle) {
            case BOLD: return Typeface.BOLD;
            case ITALIC: return Typeface.ITALIC;
            case BOLD_ITALIC: return Typeface.BOLD_ITALIC;
            // Any other FontStyle value maps to normal text.
            default: return Typeface.NORMAL;
        }
    }

    /**
     * Both top corners get the same close button.
     */
    static View createTopLeftView(Context context, BaseAdView adView, FiveAdController controller) {
        return createCloseButton(context, adView, controller);
    }

    static View createTopRightView(Context context, BaseAdView adView, FiveAdController controller) {
        return createCloseButton(context, adView, controller);
    }

    private static View createCloseButton(Context context, final BaseAdView adView,
            final FiveAdController controller) {
        final TextView button = createLabelButton(context, "Close", Color.DKGRAY);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Passes the ad view's playback position at the moment of the click.
                    controller.close(adView.getCurrentPosition());
                } catch (Throwable e) {
                    // Errors raised in the click are logged instead of being thrown into the view
                    // system.
                    Logger.reportError(e);
                }
            }
        });
        return button;
    }

    /**
     * A frame holding the sound button, which updateSoundButton keeps current.
     */
    static FrameLayout createBottomRightView(Context context, FiveAdController controller) {
        final FrameLayout frame = new FrameLayout(context);
        updateSoundButton(context, frame, controller);
        return frame;
    }

    /**
     * Replaces the frame's content with a button showing the controller's sound state; a click
     * toggles it.
     */
    static void updateSoundButton(Context context, final FrameLayout frame, final FiveAdController controller) {
        // Read once to pick the label and colour: teal when sound is on, red when it is off.
        final boolean soundEnabled = controller.soundEnabled.get();
        final TextView button = createLabelButton(context, soundEnabled ? "Sound on" : "Sound off",
                soundEnabled ? Color.rgb(0, 150, 136) : Color.rgb(211, 47, 47));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Reads the flag again at click time instead of using soundEnabled above, so a
                    // stale button still toggles from the current value. It also hands over the
                    // frame the button lives in.
                    controller.setSoundEnabled(!controller.soundEnabled.get(), frame);
                } catch (Throwable e) {
                    Logger.reportError(e);
                }
            }
        });
        // Clearing first keeps a single button in the frame, however many times this runs.
        frame.removeAllViews();
        frame.addView(button, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private static TextView createLabelButton(Context context, String label, int color) {
        final TextView button = new TextView(context);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        // An 8 sp label, which scales with the user's font size setting.
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        button.setGravity(Gravity.CENTER);
        final GradientDrawable background = new GradientDrawable();
        // The oval background turns the button into a circle when its width and height are equal,
        // as the corner layout params make them.
        background.setShape(GradientDrawable.OVAL);
        background.setColor(color);
        setBackground(button, background);
        return button;
    }

    static void clearViews(FrameLayout container) {
        container.removeAllViews();
    }

    /**
     * A size x size square in the given corner of a width x height area that starts at the
     * parent's top left, padding away from the corner's edges.
     */
    static FrameLayout.LayoutParams createButtonLayoutParams(ButtonPosition position, int size, int padding,
            int width, int height) {
        // TOP|LEFT gravity makes the margins absolute offsets from the parent's top left.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = buttonLeft(position, size, padding, width);
        params.topMargin = buttonTop(position, size, padding, height);
        return params;
    }

    /**
     * The same corner square for a button placed inside a WebView, which lays out its children
     * at absolute positions.
     */
    static ViewGroup.LayoutParams createButtonLayoutParams(ButtonPosition position, int size, int width, int height) {
        // Padding is fixed at 0 here, and AbsoluteLayout params take x and y directly.
        return new AbsoluteLayout.LayoutParams(size, size, buttonLeft(position, size, 0, width),
                buttonTop(position, size, 0, height));
    }

    private static int buttonLeft(ButtonPosition position, int size, int padding, int width) {
        // Only TOP_LEFT goes on the left; every other position goes on the right. For example,
        // width 300, size 40 and padding 10 give x 250.
        return position == ButtonPosition.TOP_LEFT ? padding : width - size - padding;
    }

    private static int buttonTop(ButtonPosition position, int size, int padding, int height) {
        // Only BOTTOM_RIGHT goes at the bottom: height 500, size 40 and padding 10 give y 450.
        // Other positions get y equal to the padding.
        return position == ButtonPosition.BOTTOM_RIGHT ? height - size - padding : padding;
    }
}
