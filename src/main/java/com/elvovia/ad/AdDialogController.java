/*
 * Shows a loaded ad full screen in a translucent Dialog over an Activity. A main layout and an end
 * layout take turns inside one FrameLayout container. show() applies the opening sound and seek
 * settings and picks which layout to build; a later main-thread task starts playback and shows the
 * dialog. A task repeating every 200 ms keeps the layouts in step with screen size and playback
 * position. Layouts call back through viewCallbacks and onProgress, and every close path (back
 * key, dialog dismissal, end config, the app leaving the foreground) ends in dismiss(), which runs
 * once and returns the playback position to AdController.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

class AdDialogController implements ProgressListener {

    private static final String TAG = "com.elvovia.ad.bm";

    /**
     * Main layout currently in the container, or null; showSecondaryView clears it when the end
     * layout replaces it.
     */
    @Nullable
    AdLayout primaryView;
    /**
     * End layout currently in the container, or null; hasSecondaryView reports exactly this.
     */
    @Nullable
    AdLayout secondaryView;

    /**
     * Last screen size seen by the polling task; show() seeds both just before the dialog appears,
     * so the first poll refreshes layouts only after a real size change.
     */
    int lastWidth;
    int lastHeight;

    /**
     * Flipped to true by the first dismiss() call; every later call returns at once.
     */
    private final AtomicBoolean dismissed = new AtomicBoolean(false);
    private final FrameLayout container;

    private final Activity activity;
    /**
     * The activity's requested orientation before any layout changed it; dismiss() restores it.
     */
    private final int originalOrientation;

    final AdController mediaController;
    final BaseAdView adView;
    private final com.elvovia.ad.internal.LoadedAd adInfo;
    private final com.elvovia.ad.internal.ad.Ad.FullScreenConfig adConfig;
    final DeviceInfoProvider deviceInfo;
    private final com.elvovia.ad.internal.cache.AssetCache cache;

    private final AdViewHolder adViewHolder;

    private final Dialog dialog;

    /**
     * Bound to the main looper; playback start, layout attachment, polling and foreground checks
     * all run in posting order on this one queue.
     */
    private final Handler handler;
    /**
     * Holds adView.isSoundEnabled() as it was at construction. dismiss() hands it to applySound for
     * CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN.
     */
    private final boolean continuePreviousPlaying;

    @Nullable
    private final HtmlAdPresenter.WebViewCallback extraConfig;
    /**
     * Passed through to layouts; a custom main layout gets a view config only when this is
     * non-null.
     */
    @Nullable
    private final CustomLayoutView.AreaClickListener secondaryConfig;

    /**
     * Forwards layout actions to whichever of the two views exist, so one callback object serves
     * both layouts across swaps.
     */
    private final TouchHandler.ActionCallbacks viewCallbacks;

    /* package-local */ AdDialogController(
            final Context context,
            final BaseAdView adView,
            final AdController mediaController,
            final com.elvovia.ad.internal.LoadedAd adInfo,
            final com.elvovia.ad.internal.ad.Ad.FullScreenConfig adConfig,
            final AdViewHolder adViewHolder,
            @Nullable final HtmlAdPresenter.WebViewCallback extraConfig,
            @Nullable final CustomLayoutView.AreaClickListener secondaryConfig,
            final com.elvovia.ad.internal.cache.AssetCache cache) {
        // A non-Activity context is replaced by an activity found by reflection; if none is found
        // the constructor throws and no dialog is built.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
        else {
            this.activity = findCurrentActivity();
            if (this.activity == null) {
                throw new RuntimeException("Activity not found!");
            }
        }
        this.adView = adView;
        this.mediaController = mediaController;
        this.adInfo = adInfo;
        this.adConfig = adConfig;
        this.adViewHolder = adViewHolder;
        this.extraConfig = extraConfig;
        this.secondaryConfig = secondaryConfig;
        this.deviceInfo = new DeviceInfo(activity);
        this.cache = cache;

        // ad full screen configuration
        this.dialog = new Dialog(activity,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
            // For VIDEO_REWARD the back key closes only after adView reports view-through and is
            // otherwise swallowed; for other formats back always closes. Errors are logged instead
            // of propagated.
            @Override
            public void onBackPressed() {
                try {
                    // Fullscreen back key handling.
                    if (adInfo.format == FiveAdFormat.VIDEO_REWARD) {
                        if (adView.isViewThrough()) {
                            AdDialogController.this.dismiss();
                        }
                        return;
                    }
                    AdDialogController.this.dismiss();
                }
                catch (Throwable e) {
                    Logger.reportError(e);
                }
            }
        };

        // Enable hardware acceleration for the dialog window.
        this.dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // The container is the dialog's only content view; both layouts are added to and removed
        // from it.
        this.container = new FrameLayout(activity);
        this.container.setBackgroundColor(
                ViewUtils.parseColor(adConfig.backgroundColor));
        // Read before any layout calls setRequestedOrientation, so it holds the host's own
        // setting.
        this.originalOrientation = activity.getRequestedOrientation();
        this.handler = new Handler(Looper.getMainLooper());
        this.continuePreviousPlaying = adView.isSoundEnabled();

        viewCallbacks = new TouchHandler.ActionCallbacks() {
            @Override
            public void onResetTimedViews() {
                if (primaryView != null) {
                    primaryView.resetTimedViews();
                }
                if (secondaryView != null) {
                    secondaryView.resetTimedViews();
                }
            }

            @Override
            public void onRebuildViews() {
                if (primaryView != null) {
                    primaryView.rebuildViews();
                }
                if (secondaryView != null) {
                    secondaryView.rebuildViews();
                }
            }

            @Override
            public void onClose() {
                AdDialogController.this.dismiss();
            }
        };

        // Polling loop: each run reads the play position, refreshes both layouts when the screen
        // size changed (e.g. rotating 1080x1920 to 1920x1080), then pushes the position to them.
        // It stops rescheduling, for good, the first time it finds the dialog not showing.
        handler.postDelayed(new SafeRunnable() {
            @Override
            void execute() {
                if (!dialog.isShowing()) {
                    return;
                }

                int currentPlaytime = AdDialogController.this.adView.getCurrentPosition();

                // Optimize the number of event loop iterations by only requesting view regeneration
                // if dimensions changed from the last recorded dimensions
                int currentWidth = AdDialogController.this.deviceInfo.getScreenWidth();
                int currentHeight = AdDialogController.this.deviceInfo.getScreenHeight();
                if (currentWidth != AdDialogController.this.lastWidth ||
                        currentHeight != AdDialogController.this.lastHeight) {
                    AdDialogController.this.lastWidth = currentWidth;
                    AdDialogController.this.lastHeight = currentHeight;
                    if (AdDialogController.this.primaryView != null) {
                        AdDialogController.this.primaryView.refreshViews();
                    }
                    if (AdDialogController.this.secondaryView != null) {
                        AdDialogController.this.secondaryView.refreshViews();
                    }
                }

                if (AdDialogController.this.primaryView != null) {
                    AdDialogController.this.primaryView.updateProgress(currentPlaytime);
                }
                if (AdDialogController.this.secondaryView != null) {
                    AdDialogController.this.secondaryView.updateProgress(currentPlaytime);
                }

                // Rescheduling itself is what keeps the loop alive, with 200 ms between runs.
                AdDialogController.this.handler.postDelayed(this, 200);
            }
        }, 200);
    }

    /**
     * Drops both views, builds a fresh AdLayout from mainLayout, requests its orientation, and
     * defers initLayout and attachment to the handler. BUTTON_PLACEMENT_CONFIG uses the button
     * placement plus the ad; CUSTOM_LAYOUT_CONFIG gets a config only when both customLayout and
     * secondaryConfig are set, else null is passed; any other type returns with nothing shown.
     */
    private void showPrimaryView() {
        this.container.removeAllViews();

        // cleanup former secondary overlay
        if (this.secondaryView != null) {
            this.secondaryView.clearViews();
            this.secondaryView.removeAllViews();
            this.secondaryView = null;
        }

        if (this.primaryView != null) {
            this.primaryView.removeAllViews();
        }
        this.primaryView = null;

        AdLayout.ViewConfig v;
        switch (this.adConfig.mainLayout.type) {
            case BUTTON_PLACEMENT_CONFIG:
                v = new AdLayout.ViewConfig(this.adConfig.mainLayout.buttonPlacement, this.adInfo.ad);
                break;
            case CUSTOM_LAYOUT_CONFIG:
                if (this.adConfig.mainLayout.customLayout != null && this.secondaryConfig != null) {
                    v = new AdLayout.ViewConfig(this.adConfig.mainLayout.customLayout);
                }
                else {
                    v = null;
                }
                break;
            default:
                // Leaves both view fields null and the container empty.
                return;
        }

        this.primaryView = new AdLayout(this.activity, this.adView,
                this.adInfo, this, v, this.deviceInfo, this.adViewHolder,
                this.extraConfig, this.secondaryConfig, this.viewCallbacks,
                this.cache);

        final int orientation = this.primaryView.getOrientation();

        // Orientation is requested now, before the deferred attachment, so the layout is added
        // under its own orientation.
        this.activity.setRequestedOrientation(orientation);

        // Deferred to the next handler turn; because show() posts its dialog-showing task after
        // this one, the view is attached before the dialog appears.
        this.handler.post(new SafeRunnable() {
            @Override
            void execute() {
                AdDialogController.this.primaryView.initLayout();

                // this is where we actually add the configured view
                AdDialogController.this.container.addView(
                        AdDialogController.this.primaryView);
            }
        });
    }

    /**
     * Empties the container and both view fields, then acts on endLayout.type. CALL_TO_ACTION
     * builds an AdOverlayView. CUSTOM_LAYOUT builds an AdLayout only when customLayout is set.
     * EXIT_FULL_SCREEN dismisses the dialog. REPLAY rebuilds the main layout through showReplay,
     * so secondaryView stays null and the attach block below is skipped.
     */
    private void showSecondaryView() {
        this.container.removeAllViews();

        // remove primary
        if (this.primaryView != null) {
            this.primaryView.clearViews();
            this.primaryView.removeAllViews();
            this.primaryView = null;
        }

        // remove previous secondary
        if (this.secondaryView != null) {
            this.secondaryView.removeAllViews();
        }
        this.secondaryView = null;

        switch (this.adConfig.endLayout.type) {
            case CALL_TO_ACTION:
                this.secondaryView = new AdOverlayView(activity,
                        adView, adInfo, AdDialogController.this,
                        this.adConfig.endLayout.callToAction, deviceInfo, adViewHolder,
                        this.secondaryConfig, this.viewCallbacks, this.cache);
                break;
            case EXIT_FULL_SCREEN:
                // take down the dialog
                this.dismiss();
                break;
            case REPLAY:
                this.showReplay();
                break;
            case CUSTOM_LAYOUT:
                if (this.adConfig.endLayout.customLayout != null) {
                    this.secondaryView = new AdLayout(this.activity, this.adView, this.adInfo,
                            this, new AdLayout.ViewConfig(this.adConfig.endLayout.customLayout), deviceInfo, adViewHolder,
                            extraConfig, secondaryConfig, this.viewCallbacks,
                            this.cache);
                }
                break;
            default:
                break;
        }

        // Reached with a view only for CALL_TO_ACTION or a CUSTOM_LAYOUT that has a layout.
        if (this.secondaryView != null) {

            final int orientation = this.secondaryView.getOrientation();

            this.activity.setRequestedOrientation(orientation);

            this.handler.post(new SafeRunnable() {
                @Override
                void execute() {
                    AdDialogController.this.secondaryView.initLayout();

                    // this is where we actually add the configured view
                    AdDialogController.this.container.addView(
                            AdDialogController.this.secondaryView);
                }
            });
        }
    }

    /**
     * True only when a running process named after this package has IMPORTANCE_FOREGROUND; a null
     * process list gives false.
     */
    private static boolean isAppInForeground(final Context context) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
        if (runningAppProcesses != null) {
            final String packageName = context.getPackageName();
            for (final ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses) {
                if (runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && runningAppProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks every 200ms, for about 5 seconds, whether our app is in the foreground.
     * As soon as it is not, the dialog is dismissed.
     */
    private void watchForeground() {
        final int checkInterval = 200;
        final int timeoutMillis = 5000;
        // 5000 / 200 gives 25.
        final int timeoutCount = timeoutMillis / checkInterval;
        this.handler.post(new SafeRunnable() {
            private int checkCount = 0;

            @Override
            void execute() {
                // Post-increment: the check runs while checkCount is 0 through 25, 26 checks in
                // all, the first one immediate and the last about 5000 ms later; at 26 the task
                // returns without rescheduling.
                if (checkCount++ > timeoutCount) {
                    return;
                }
                // The first check that finds the app in the background dismisses the dialog and
                // ends the loop.
                if (!isAppInForeground(activity)) {
                    AdDialogController.this.dismiss();
                }
                else {
                    handler.postDelayed(this, checkInterval);
                }
            }
        });
    }

    /**
     * Reads non-public ActivityThread fields by reflection and returns the activity of the first
     * record, in map iteration order, whose paused flag is false. Any reflection failure, or no
     * unpaused record, gives null.
     */
    private static Activity findCurrentActivity() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            java.lang.reflect.Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                java.lang.reflect.Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    java.lang.reflect.Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        }
        catch (Throwable t) {
            // ignored
        }
        return null;
    }

    /* package-local */ final void show() {
        // seekTo(0) seeks the media to position 0, so playback starts over unless the
        // config asks to resume.
        if (!this.adConfig.open.resume) {
            this.seekTo(0);
        }
        // ENABLE and DISABLE set sound explicitly; any other value keeps the current sound state.
        switch (this.adConfig.open.sound) {
            case ENABLE:
                this.mediaController.applySound(true);
                break;
            case DISABLE:
                this.mediaController.applySound(false);
                break;
            default:
                break;
        }

        // This needs to execute before setContentView
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.dialog.setContentView(this.container);

        // Routes any dismissal of the dialog, including ones the system starts, into dismiss();
        // the dismissed flag makes the repeat call from dialog.dismiss() a no-op.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    AdDialogController.this.dismiss();
                }
                catch (Throwable e) {
                    Logger.reportError(e);
                }
            }
        });

        // An ad already viewed through opens straight on the end screen.
        if (this.adView.isViewThrough()) {
            this.showEndScreen();
        }
        else {
            this.showPrimaryView();
        }

        // Playback, size seeding and dialog.show() share one posted task, which runs after the
        // layout-attaching task posted above.
        this.handler.post(new SafeRunnable() {
            @Override
            void execute() {
                AdDialogController.this.adView.play();

                AdDialogController.this.lastWidth = AdDialogController.this.deviceInfo.getScreenWidth();
                AdDialogController.this.lastHeight = AdDialogController.this.deviceInfo.getScreenHeight();

                AdDialogController.this.dialog.show();

                // The window attributes are copied and forced to MATCH_PARENT in both directions
                // after show(), so the dialog fills the screen.
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(AdDialogController.this.dialog.getWindow().getAttributes());
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                AdDialogController.this.dialog.getWindow().setAttributes(layoutParams);
            }
        });
    }

    /**
     * position is passed unchanged to AdController.seekTo; show() uses 0.
     */
    final void seekTo(final int position) {
        this.mediaController.seekTo(position);
    }

    /**
     * Forwards progress to each view that exists; with neither view present it does nothing.
     */
    @Override
    public void onProgress(int currentPositionMillis, int durationMillis) {
        if (this.primaryView != null) {
            this.primaryView.onProgress(currentPositionMillis, durationMillis);
        }
        if (this.secondaryView != null) {
            this.secondaryView.onProgress(currentPositionMillis, durationMillis);
        }
    }

    /**
     * Hands the click to AdController; with shouldWatchForeground the dialog then closes itself if
     * the app leaves the foreground within about 5 seconds.
     */
    final void redirect(final boolean shouldWatchForeground) {
        this.mediaController.handleClick();
        if (shouldWatchForeground) {
            this.watchForeground();
        }
    }

    /**
     * REPLAY restarts on the main layout; CUSTOM_LAYOUT and CALL_TO_ACTION both go to
     * showSecondaryView; EXIT_FULL_SCREEN closes; any other type leaves the current view in place.
     */
    final void showEndScreen() {
        switch (this.adConfig.endLayout.type) {
            case REPLAY:
                this.showReplay();
                break;
            case CUSTOM_LAYOUT:
                // fall through
            case CALL_TO_ACTION:
                this.showSecondaryView();
                break;
            case EXIT_FULL_SCREEN:
                this.dismiss();
                break;
            default:
                break;
        }
    }

    final void setSoundEnabled(final boolean soundEnabled) {
        this.mediaController.applySound(soundEnabled);
    }

    final void dismiss() {
        if (this.dismissed.getAndSet(true)) {
            // prevent double execution,
            // since dialog.dismiss triggers the OnDismissListener too
            return;
        }

        // Layouts are cleared before the dialog closes.
        if (this.primaryView != null) {
            this.primaryView.clearViews();
        }
        if (this.secondaryView != null) {
            this.secondaryView.clearViews();
        }

        // The close config sets sound: ENABLE and DISABLE explicitly,
        // CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN back to the state captured at construction,
        // anything else unchanged.
        switch (this.adConfig.close.sound) {
            case ENABLE:
                this.mediaController.applySound(true);
                break;
            case DISABLE:
                this.mediaController.applySound(false);
                break;
            case CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN:
                this.mediaController.applySound(this.continuePreviousPlaying);
                break;
            default:
                break;
        }

        // This fires the OnDismissListener, which calls back into dismiss() and stops at the
        // dismissed flag.
        this.dialog.dismiss();

        // Position is read before play() so the controller receives where full-screen playback
        // stopped.
        int position = this.adView.getCurrentPosition();
        this.adView.play();

        this.activity.setRequestedOrientation(this.originalOrientation);

        // Rewarded video hands the position to close(); every other format hands it to
        // exitFullScreen().
        if (this.adInfo.format == FiveAdFormat.VIDEO_REWARD) {
            this.mediaController.close(position);
        }
        else {
            this.mediaController.exitFullScreen(position);
        }
    }

    /**
     * Rebuilds the main layout first, then restarts the media from AdController.
     */
    final void showReplay() {
        this.showPrimaryView();
        this.mediaController.restart();
    }

    final boolean hasSecondaryView() {
        return this.secondaryView != null;
    }
}
