/*
 * Runs one ad slot from load to close: it loads through AdStore, puts a BaseAdView and its corner
 * buttons into a FrameLayout container, and turns playback callbacks from the view into beacons,
 * listener calls and measurement tracker events. The state field moves from NOT_LOADED to LOADING
 * in beginLoad, then to LOADED in the load callback, and from LOADED or ERROR to CLOSED in close;
 * handleError sets ERROR from any state, and every change happens under lock. loadAd has to come
 * before showAd and before the playback callbacks, because showAd returns early without a loaded
 * ad and the callbacks use the BeaconTimer built at load. URL beacons copied from the loaded ad
 * are sent per event, and each URL goes out once per event except for click, rewind, pause and
 * resume.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdRequestInfo;
import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.RedirectType;
import com.elvovia.ad.internal.ad.AutoCloseMode;
import com.elvovia.ad.internal.ad.TimingMode;
import com.elvovia.ad.internal.ad.beacon.AdBeacon;
import com.elvovia.ad.internal.ad.beacon.BeaconEntry;
import com.elvovia.ad.internal.ad.beacon.BeaconEvent;
import com.elvovia.ad.internal.ad.beacon.BeaconInfo;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.beacon.BeaconBinding;
import com.elvovia.ad.internal.beacon.BeaconTimer;
import com.elvovia.ad.internal.beacon.DisplayMode;
import com.elvovia.ad.internal.logger.Logger;
import com.elvovia.ad.internal.view.InAppBrowser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements AdEventListener so the shown BaseAdView can report start, play time, pause, resume,
 * stall, recovery, volume and view-through back here with the current playback position.
 */
class FiveAdController implements AdEventListener {

    private static final String EMPTY;

    static {
        EMPTY = "";
    }

    protected final Logger logger;
    final String slotId;
    private final Context context;
    private final FrameLayout container;
    /**
     * Despite its name, this AdLoader sends error requests, typed beacons and raw URLs, and also
     * starts store syncs.
     */
    private final AdLoader urlSender;
    private final AdStore adStore;
    private final AdRequestInfo adRequestInfo;
    private final AdConfig adConfig;
    private final boolean useEmbeddedBrowser;
    private final Handler mainHandler;
    /**
     * The view now on screen; showAd sets it, and releaseViews clears it with getAndSet so only
     * one caller ever releases a given view.
     */
    private final AtomicReference<BaseAdView> adView = new AtomicReference<>(null);
    private final AtomicReference<AdEvent> listener = new AtomicReference<>(null);
    /**
     * Starts as true, but beginLoad overwrites it with the SDK-wide sound setting before any ad is
     * shown.
     */
    final AtomicBoolean soundEnabled = new AtomicBoolean(true);
    /**
     * Set only in the load callback; while it is null, most event handlers report a
     * LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_* error instead of acting.
     */
    final AtomicReference<LoadedAd> loadedAd = new AtomicReference<>(null);
    final AtomicReference<FormatLayout> adLayout = new AtomicReference<>(null);
    // 複数の Runnable から呼ばれる可能性のある変数に対するロック
    private final Object lock = new Object();
    // ロード時に受け取ったビーコンURLを保持する
    private final List<BeaconEntry> trackingBeacons = new ArrayList<>();
    // 送信済みかどうかに関わらず毎回送信するイベント種別のセット
    private final Set<BeaconEvent> immediateBeaconTypes =
            new HashSet<>(Arrays.asList(BeaconEvent.CLICK_BEACON, BeaconEvent.REWIND,
                    BeaconEvent.PAUSE, BeaconEvent.RESUME));
    // public beaconが送信済みかどうかを記録しておくmap。key: eventName, value: beacon url
    private final EnumMap<BeaconEvent, Set<String>> sentBeaconUrls =
            new EnumMap<>(BeaconEvent.class);
    // VTビーコンを送信済みかどうか
    private boolean viewThroughSent = false;
    /**
     * Built in the load callback; onPlayTime, onViewThrough, onPause, onStalled and onVolumeUpdate
     * call it without a null check, so they assume loading has finished.
     */
    private BeaconTimer beaconScheduler = null;
    /**
     * The highest volume seen so far; createBeacon copies it into every beacon.
     */
    private double maxVolume = 0;
    /**
     * Read and written only inside synchronized(lock); getState reads it the same way.
     */
    private FiveAdState state = FiveAdState.NOT_LOADED;
    /**
     * Non-null once createStartTask has created a tracker; isTrackerActive and sendEvent both use
     * that as the test for whether measurement is running.
     */
    private MoatBridge.VideoTrackerWrapper tracker = null;
    /**
     * The three quartile flags make each quartile event go out at most once per controller, and
     * replay leaves them as they are.
     */
    private boolean firstQuartileSent = false;
    private boolean midPointSent = false;
    private boolean thirdQuartileSent = false;
    /**
     * Null means the button is not shown, so addOverlays may add it again after onViewThrough has
     * removed it, for example when the ad replays.
     */
    @Nullable
    private View topLeftView = null;
    @Nullable
    private View topRightView = null;
    @Nullable
    private FrameLayout bottomFrame = null;
    /**
     * When set, setSound redraws the sound button inside this container instead of bottomFrame;
     * replay destroys it and clears the field.
     */
    @Nullable
    AdContainer endCard = null;

    /**
     * The context is kept strongly here but put into AdManager.slotContexts only through a
     * WeakReference under slotId, and the Handler is bound to the main looper so posted work runs
     * on the UI thread.
     */
    FiveAdController(@NonNull Context context, @NonNull Logger logger,
                     @NonNull String slotId,
                     FiveAdFormat format,
                     @NonNull FrameLayout container,
                     @NonNull AdStore adStore,
                     @NonNull AdConfig adConfig,
                     @NonNull AdLoader urlSender,
                     boolean useEmbeddedBrowser) {
        this.context = context;
        this.logger = logger;
        this.slotId = slotId;
        this.container = container;
        this.adStore = adStore;
        this.adConfig = adConfig;
        this.urlSender = urlSender;
        this.useEmbeddedBrowser = useEmbeddedBrowser;
        this.adRequestInfo = AdRequestInfo.create(AdManager.getInstance().config.settings.appId, slotId, format, false);
        AdManager.getInstance().slotContexts.put(slotId, new WeakReference<>(context));
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Does nothing until an ad is loaded; otherwise it stores the layout and view, copies the
     * current sound state to the view, adds the view to the container with layout params from
     * FormatLayout, prepares it and then adds the corner buttons.
     */
    final void showAd(BaseAdView view, FormatLayout adLayout) {
        // ロード済みの広告がなければ何もしない
        LoadedAd la = loadedAd.get();
        if (la == null) {
            return;
        }
        this.adLayout.set(adLayout);

        // BaseAdViewを追加
        this.adView.set(view);
        view.setSoundEnabled(soundEnabled.get());
        this.container.addView(view, adLayout.createLayoutParams());
        view.prepare();
        // A measurement start task is queued to run once the view is prepared only if the tracker
        // library is initialized, no tracker exists yet and the ad's tracking timing is OnLoad; in
        // every other case null is passed, and Impression timing is started from onVideoStart.
        view.runWhenPrepared(MoatBridge.getStatus() == MoatStatus.INITIALIZED && tracker == null
                && la.ad.measurement != null && la.ad.measurement.trackingConfig != null
                && la.ad.measurement.trackingConfig.timing == Ad.AdTiming.OnLoad ? createStartTask() : null);

        // FormatLayout を使って、ボタン類を表示する
        addOverlays(la, adLayout);
    }

    /**
     * Adds each corner button only if it is not already present and its close-button config
     * visibility is ALL_TIME or BEFORE_VIEW_THROUGH. If there is no config, or if the view or
     * layout is missing, nothing is added.
     */
    private void addOverlays(LoadedAd la, FormatLayout adLayout) {
        BaseAdView view = adView.get();

        if (adLayout == null || view == null) {
            return;
        }

        Ad.AdAssetSet adAssetSet = Ad.findAssetSet(la.ad, slotId);
        Ad.AdAssetSet.CloseButtonConfig c = FormatLayout.getCloseButtonConfig(la.format,
                adAssetSet);

        if (this.topLeftView == null && c != null &&
                (c.topLeftVisibility == Ad.AdAssetSet.ButtonVisibility.ALL_TIME ||
                        c.topLeftVisibility == Ad.AdAssetSet.ButtonVisibility.BEFORE_VIEW_THROUGH)) {
            // The button size is a fraction of the screen width, cut down to an int; for example,
            // 0.1 × 1080 gives 108 px.
            int buttonSize = (int) (c.topLeftSize * adLayout.screenSize.width);
            synchronized (lock) {
                this.topLeftView = ViewUtils.createTopLeftView(context, view,
                        this);
                this.container.addView(this.topLeftView,
                        ViewUtils.createButtonLayoutParams(Ad.AdAssetSet.ButtonPosition.TOP_LEFT, buttonSize, 0,
                                adLayout.screenSize.width, adLayout.screenSize.height));
            }
        }
        if (this.topRightView == null && c != null &&
                (c.topRightVisibility == Ad.AdAssetSet.ButtonVisibility.ALL_TIME
                        || c.topRightVisibility == Ad.AdAssetSet.ButtonVisibility.BEFORE_VIEW_THROUGH)) {
            int buttonSize = (int) (c.topRightSize * adLayout.screenSize.width);
            synchronized (lock) {
                this.topRightView = ViewUtils.createTopRightView(context, view,
                        this);
                this.container.addView(this.topRightView,
                        ViewUtils.createButtonLayoutParams(Ad.AdAssetSet.ButtonPosition.TOP_RIGHT, buttonSize, 0,
                                adLayout.screenSize.width, adLayout.screenSize.height));
            }
        }
        if (this.bottomFrame == null && c != null &&
                (c.bottomRightVisibility == Ad.AdAssetSet.ButtonVisibility.ALL_TIME
                        || c.bottomRightVisibility == Ad.AdAssetSet.ButtonVisibility.BEFORE_VIEW_THROUGH)) {
            int buttonSize = (int) (c.bottomRightSize * adLayout.screenSize.width);
            // The sound button lives in its own FrameLayout so that applySoundState can redraw it
            // later in place.
            this.bottomFrame = new FrameLayout(context);
            ViewUtils.updateSoundButton(context, this.bottomFrame, this);
            synchronized (lock) {
                // The bottom-right button is positioned within the scaled ad area plus its offset,
                // not the full screen. For example, scaled 1080×608 with offset 0×656 gives bounds
                // of 1080×1264, so the button sits at the bottom-right corner of the video itself.
                this.container.addView(this.bottomFrame, ViewUtils
                        .createButtonLayoutParams(Ad.AdAssetSet.ButtonPosition.BOTTOM_RIGHT, buttonSize, 0,
                                adLayout.scaledSize.width + adLayout.offset.width,
                                adLayout.scaledSize.height + adLayout.offset.height));
            }
        }

    }

    /**
     * Always moves the state to ERROR. The error request and the ERROR URL beacons go out only on
     * the first change into ERROR, while the listener is told on every call using the public form
     * of the code, and view release is always queued on the main thread.
     */
    @Override
    public final void handleError(AdError error, final int pos) {
        FiveAdState prev;
        synchronized (lock) {
            prev = state;
            state = FiveAdState.ERROR;
        }

        String errMsg;
        if (error.message != null && error.cause != null) {
            errMsg = String.format(EMPTY, error.message, error.cause.getMessage(),
                    Log.getStackTraceString(error.cause));
        } else if (error.cause == null) {
            errMsg = error.message;
        } else {
            errMsg = String.format(EMPTY, error.cause.getMessage(),
                    Log.getStackTraceString(error.cause));
        }

        // The message sent with the request has the form "error: CODE, detail", with the detail
        // chosen by whether a message and a cause are present.
        AdErrorCode errorCode = error.code;
        StringBuilder errorMsgBuilder = new StringBuilder("error: ");
        errorMsgBuilder.append(errorCode.name());
        errorMsgBuilder.append(", ");
        errorMsgBuilder.append(errMsg);

        final LoadedAd la = loadedAd.get();

        // ERROR の二重呼び出しは抑制する
        if (prev != FiveAdState.ERROR) {
            urlSender.sendRequest(adRequestInfo, errorCode, errMsg, la, soundEnabled.get(), pos);
            sendBeacons(BeaconEvent.ERROR);
        }

        // The listener is called even for repeated errors, so it may receive onAdError more than
        // once.
        final AdEvent ac = listener.get();
        if (ac != null) {
            ac.onAdError(AdErrorCode.toPublicCode(errorCode));
        }

        // エラーが発生しても、BaseAdView を解放する
        final FiveAdController instance = this;
        // Posted instead of called directly because handleError can run on loader callbacks or on
        // the redirect thread, while views must be removed on the UI thread.
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                instance.releaseViews();
            }
        });

    }

    /**
     * Sends the click URL beacons at once on the calling thread. It then builds the redirect URL
     * on a new thread and chooses how to open it; the redirect beacon is marked non-retriable.
     */
    private void openClickUrl(final int pos) {
        final LoadedAd la = loadedAd.get();

        if (la == null) {
            // 現在ロード済み広告がないケース
            handleError(new AdError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_DO_REDIRECT), pos);
            return;
        }

        final AdEvent ac = listener.get();
        final Beacon redirectBeacon = createBeacon(BeaconType.REDIRECT, pos);
        redirectBeacon.retriable = false;

        final String slot = this.slotId;

        // クリックビーコンを発射
        sendBeacons(BeaconEvent.CLICK_BEACON);

        final Runnable doRedirect = new SafeRunnable() {
            @Override
            void execute() {
                // Cleared before the redirect URL is built; only the BEACON and REDIRECT_TO_APP
                // branches set it back to true and send the beacon through sendBeacon.
                redirectBeacon.sendAsBeacon = false;
                final String s = adConfig.buildRedirectUrl(redirectBeacon);
                final Uri uri = Uri.parse(s);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // When the configured app id equals the literal "YOUR_APP_ID", the activity start
                // is handed to AdManager as a pending StartActivityTask instead of being started
                // here. A main-thread task then fires onAdClick and clears the pending task.
                if (AdManager.getInstance().config.settings.appId.equals("YOUR_APP_ID")) {
                    AdManager.getInstance().setPendingTask(new StartActivityTask(context, intent));
                    mainHandler.post(new SafeRunnable() {
                        @Override
                        void execute() {
                            if (ac != null) {
                                ac.onAdClick();
                            }
                            AdManager.getInstance().setPendingTask(null);

                        }
                    });
                } else {
                    // The embedded browser is opened from this background thread, so onAdClick
                    // also fires off the main thread in this branch.
                    if (useEmbeddedBrowser) {
                        AdManager.getInstance().openInternalBrowser(slot, intent);
                        if (ac != null) {
                            ac.onAdClick();
                        }
                    } else {
                        // ブラウザ起動などはUIスレッドで行う
                        Runnable showBrowser = new SafeRunnable() {
                            @Override
                            void execute() {
                                RedirectType redirectType = la.ad.redirectType;
                                if (redirectType == RedirectType.REDIRECT_IN_BROWSER) {
                                    context.startActivity(intent);
                                } else if (redirectType == RedirectType.REDIRECT_IN_WEBVIEW) {
                                    // When the in-app browser cannot be used on this device, it
                                    // falls back to the plain ACTION_VIEW intent for the same URL.
                                    if (InAppBrowser.isAvailable(context)) {
                                        InAppBrowser.open(context, s);
                                    } else {
                                        context.startActivity(intent);
                                    }
                                } else if (redirectType == RedirectType.BEACON) {
                                    redirectBeacon.sendAsBeacon = true;
                                    sendBeacon(redirectBeacon);
                                } else if (redirectType == RedirectType.REDIRECT_TO_APP) {
                                    String appUrl = la.ad.appUrl;
                                    if (appUrl != null) {
                                        redirectBeacon.sendAsBeacon = true;
                                        sendBeacon(redirectBeacon);
                                        boolean failed = false;
                                        try {
                                            // The ad-supplied app URI is limited to a browsable
                                            // intent: its explicit component and selector are
                                            // cleared and the URI permission grant flags are
                                            // removed before it is launched.
                                            Intent i = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
                                            i.addCategory(Intent.CATEGORY_BROWSABLE);
                                            i.setComponent(null);
                                            i.setSelector(null);
                                            i.setFlags(i.getFlags()
                                                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                                            context.startActivity(i);
                                        } catch (Throwable t) {
                                            failed = true;
                                            new StringBuilder("failed to open appUrl: ").append(appUrl)
                                                    .append(", fallback to redirect in browser...");

                                        }
                                        // Any Throwable from parsing or launching the app intent,
                                        // such as a bad URI or no matching activity, falls back to
                                        // opening the redirect URL in the browser.
                                        if (failed) {
                                            context.startActivity(intent);
                                        }
                                    } else {
                                        context.startActivity(intent);
                                    }
                                }

                                if (ac != null) {
                                    ac.onAdClick();
                                }
                            }
                        };
                        mainHandler.post(showBrowser);
                    }

                }
            }
        };
        // Runs on a separate thread because buildRedirectUrl and the embedded-browser call run
        // before any UI work is posted.
        new Thread(doRedirect).start();
    }

    /**
     * Tells the listener that playback started. With Impression timing it starts measurement here
     * if no tracker exists yet; with any other timing it only sends START, which sendEvent drops
     * when no tracker exists.
     */
    @Override
    public final void onVideoStart() {
        LoadedAd la = loadedAd.get();
        if (la == null) {
            handleError(new AdError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIDEO_START), 0);
            return;
        }
        final AdEvent ac = listener.get();
        if (ac != null) {
            ac.onAdStart();
        }
        if (MoatBridge.getStatus() == MoatStatus.INITIALIZED) {
            if (la.ad.measurement != null && la.ad.measurement.trackingConfig != null) {
                if (la.ad.measurement.trackingConfig.timing == Ad.AdTiming.Impression) {
                    // まだ計測が紐づいていなければ計測を開始する
                    if (tracker == null) {
                        mainHandler.post(createStartTask());
                    }
                } else {
                    sendEvent(MoatBridge.AdEventType.AD_EVT_START, null);
                }
            }
        }
    }

    @Override
    public void onPlayTime(final int pos) {
        if (loadedAd.get() == null) {
            handleError(new AdError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOVIE_TIME_UPDATE), pos);
            return;
        }

        // 再生時間を更新
        this.beaconScheduler.update(pos);

        // Moatへの再生位置の通知
        if (isTrackerActive()) {
            int phase = pos;
            final LoadedAd la = loadedAd.get();
            if (la == null) {
                handleError(new AdError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOAT_TIME_BEACON), pos);
                return;
            }

            Ad ad = la.ad;
            if (phase > ad.duration * 1 / 4 && !this.firstQuartileSent) {
                this.firstQuartileSent = true;
                sendEvent(MoatBridge.AdEventType.AD_EVT_FIRST_QUARTILE, pos);
            }

            if (phase > ad.duration * 2 / 4 && !this.midPointSent) {
                this.midPointSent = true;
                sendEvent(MoatBridge.AdEventType.AD_EVT_MID_POINT, pos);
            }

            if (phase > ad.duration * 3 / 4 && !this.thirdQuartileSent) {
                this.thirdQuartileSent = true;
                sendEvent(MoatBridge.AdEventType.AD_EVT_THIRD_QUARTILE, pos);
            }
        }
    }

    @Override
    public void onViewThrough(final int pos) {
        LoadedAd la = loadedAd.get();
        if (la == null) {
            handleError(new AdError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEW_THROUGH), pos);
            return;
        }

        // ビデオ再生完了時間を更新
        this.beaconScheduler.complete(pos);

        // VTビーコンを発行
        if (!this.viewThroughSent) {
            this.viewThroughSent = true;
            // viewThroughSent is set before sending, so a second view-through after a replay does
            // not send these beacons again.
            sendBeacon(createBeacon(BeaconType.VIEW_THROUGH, pos));
            sendBeacons(BeaconEvent.VT_100);
        }

        // Remove the corner buttons
        LoadedAd l = loadedAd.get();
        BaseAdView ad = adView.get();
        if (l != null && ad != null) {
            synchronized (lock) {
                if (this.topLeftView != null) {
                    this.container.removeView(this.topLeftView);
                    this.topLeftView = null;
                }
            }

            synchronized (lock) {
                if (this.topRightView != null) {
                    this.container.removeView(this.topRightView);
                    this.topRightView = null;
                }
            }

            synchronized (lock) {
                if (this.bottomFrame != null) {
                    this.container.removeView(this.bottomFrame);
                    this.bottomFrame = null;
                }
            }
        }

        // 終了アクションが未指定・NONE・VIEW_THROUGH の場合はここで広告を除去する
        if (la.ad.autoCloseMode == null || la.ad.autoCloseMode == AutoCloseMode.NONE
                || la.ad.autoCloseMode == AutoCloseMode.VIEW_THROUGH) {
            adStore.lockAd(la.ad.adId);
            urlSender.startSync();
        }

        // listenerにも通知
        AdEvent ac = listener.get();
        if (ac != null) {
            ac.onAdViewThrough();
        }

        Ad.AdAssetSet adAssetSet = getLayoutConfig();
        // Without an asset set or replay config, the behavior defaults to NONE, so nothing
        // replays.
        Ad.AdAssetSet.ReplayBehavior replayBehavior =
                (adAssetSet != null && adAssetSet.replayConfig != null) ?
                        adAssetSet.replayConfig.behavior : Ad.AdAssetSet.ReplayBehavior.NONE;
        switch (replayBehavior) {
            case REPLAY_WITH_BEACON:
                replayWithBeacon(pos);
                break;
            case REPLAY_WITHOUT_BEACON:
                replay(pos, false);
                break;
            case NONE:
                // NOP
                break;
        }
        sendEvent(MoatBridge.AdEventType.AD_EVT_COMPLETE, null);
    }

    /**
     * Takes a snapshot of the current loaded ad, request info, sound state and maximum volume at
     * the moment the beacon is created, together with the given position and type.
     */
    final Beacon createBeacon(@NonNull BeaconType bt, long pos) {
        return new Beacon(loadedAd.get(), this.adRequestInfo, bt, DisplayMode.NORMAL,
                this.soundEnabled.get(), pos, this.maxVolume);
    }

    /**
     * Creates one binding per play-time beacon. When a binding fires, it sends a typed beacon if
     * the ad has BeaconInfo for it, plus every raw URL entry; the raw URLs skip the per-event
     * dedupe and are sent each time the binding fires.
     */
    private List<BeaconBinding> createAdBeacons(@NonNull final LoadedAd la) {
        List<BeaconBinding> bindings = new ArrayList<>();
        BeaconBinding.BeaconCallback onTime = new BeaconBinding.BeaconCallback() {
            public final void onBeacon(final long pos, @NonNull final AdBeacon b) {
                final LoadedAd l = loadedAd.get();
                if (l == null) {
                    handleError(new AdError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_PLAY_TIME_BEACON), (int) pos);
                    return;
                }

                BeaconInfo info = l.ad.getBeaconInfo(b);
                if (info != null) {
                    Beacon beacon = createBeacon(info.type, pos);
                    beacon.adBeacon = b;
                    sendBeacon(beacon);
                }

                List<BeaconEntry> list = l.ad.getBeaconEntries(b);
                for (BeaconEntry e : list) {
                    urlSender.sendUrl(e.url);
                }
            }
        };

        // 再生時間ビーコンを登録する
        for (AdBeacon b : la.ad.getPlayTimeBeacons()) {
            bindings.add(new BeaconBinding(logger, b, onTime, la.ad.adId));
        }
        return bindings;
    }

    /**
     * maxVolume only ever goes up; for example, volumes of 0.3, 0.8 and 0.5 leave it at 0.8.
     */
    @Override
    public final void onVolumeUpdate(long pos, final double volume) {
        maxVolume = Math.max(maxVolume, volume);
        this.beaconScheduler.updateVolume(pos, volume);
    }

    final void setListener(AdEvent ac) {
        this.listener.set(ac);
    }

    final void sendBeacon(@NonNull Beacon beacon) {
        urlSender.sendBeacon(beacon);
    }

    /**
     * Changes sound only for this controller, without saving it to AdStore options; the sound
     * button is redrawn in the end card when one is present, otherwise in bottomFrame.
     */
    final void setSound(boolean enabled) {
        applySoundState(enabled, endCard != null ? endCard.getContainerView() : bottomFrame);
    }

    /**
     * Saves the choice to the shared AdStore options, creating them if none exist, and then
     * applies it to this controller.
     */
    final void setSoundEnabled(boolean enabled, @Nullable FrameLayout bottomFrame) {
        synchronized (lock) {
            // AdManagerのコンフィグも変更する
            AdOptions options = adStore.getAdOptions();
            if (options == null) {
                options = new AdOptions();
            }
            if (enabled) {
                options.soundEnabled = Ad.SoundSetting.ENABLED;
            } else {
                options.soundEnabled = Ad.SoundSetting.DISABLED;
            }
            adStore.setAdOptions(options);
        }

        applySoundState(enabled, bottomFrame);
    }

    /**
     * Updates the flag, the view and the button. If a tracker is running, it also sends the
     * tracker full or muted volume on the main thread.
     */
    private void applySoundState(final boolean enabled, @Nullable FrameLayout bottomFrame) {
        final BaseAdView ad = adView.get();

        soundEnabled.set(enabled);
        if (ad != null) {
            ad.setSoundEnabled(enabled);
        }

        if (bottomFrame != null) {
            ViewUtils.updateSoundButton(context, bottomFrame, this);
        }

        // MoatTrackerによる音量変化の通知
        if (isTrackerActive()) {
            final Double volume = enabled ? MoatBridge.AdEvent.VOLUME_FULL :
                    MoatBridge.AdEvent.VOLUME_MUTED;
            MoatBridge.runOnMainThread(
                    "sound toggle to: " + volume, new MoatBridge.ThrowingAction() {
                        public final void run() throws WrappedException {
                            tracker.setPlayerVolume(volume);
                        }
                    }
            );
        }
    }

    /**
     * Stops early if beginLoad refuses because the controller has already left NOT_LOADED.
     * onlyCheck makes the store check through the AdLoader instead of doing a plain load; in both
     * cases the result arrives through loadCb.
     */
    final void loadAd(final boolean onlyCheck, final AdLoadListener loadListener) {
        System.currentTimeMillis();

        final FiveAdController adCtrl = this;
        final AdLoadCallback loadCb = new AdLoadCallback() {
            @Override
            public final void onError(@NonNull AdErrorCode error) {
                adCtrl.handleError(new AdError(error), 0);
            }

            @Override
            public final void onLoaded(@NonNull final LoadedAd la) {
                // -- set loaded ---------------------------------------------
                loadedAd.set(la);

                // bind beacons
                List<BeaconBinding> beacons = new ArrayList<>();
                // The impression binding checks that the state is LOADED, so an impression after
                // close or an error turns into INVALID_STATE instead of a beacon.
                beacons.add(new BeaconBinding(logger, la.ad.impression.beacon, new BeaconBinding.BeaconCallback() {
                    @Override
                    public final void onBeacon(long pos, @NonNull AdBeacon b) {
                        synchronized (lock) {
                            if (state != FiveAdState.LOADED) {
                                // エラーにする
                                adCtrl.handleError(new AdError(AdErrorCode.INVALID_STATE), 0);
                                return;
                            }
                        }

                        LoadedAd l = loadedAd.get();
                        if (l == null) {
                            adCtrl.handleError(new AdError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_IMPRESSION), 0);
                            return;
                        }

                        // インプレッション時刻を記録
                        l.setImpressionTime(System.currentTimeMillis());

                        Beacon beacon = createBeacon(BeaconType.IMPRESSION, pos);
                        beacon.adBeacon = l.ad.impression.beacon;
                        sendBeacon(beacon);
                        sendBeacons(BeaconEvent.IMPRESSION);

                        // UNTIL_IMPRESSION ads are removed from the store at impression,
                        // AutoCloseMode.START ads are locked, and a sync starts in every case.
                        if (l.ad.timingMode == TimingMode.UNTIL_IMPRESSION) {
                            adStore.removeAds(Collections.singleton(l.ad.adId));
                        } else if (l.ad.autoCloseMode == AutoCloseMode.START) {
                            adStore.lockAd(l.ad.adId);
                        }
                        urlSender.startSync();

                        // Only image creatives report onAdImpression here; video start reaches the
                        // listener through onVideoStart.
                        if (l.ad.creativeType == CreativeType.IMAGE) {
                            // 画像の場合はインプレッション時に通知する
                            AdEvent a = adCtrl.listener.get();
                            if (a != null) {
                                a.onAdImpression();
                            }
                        }
                    }
                }, la.ad.adId));
                beacons.add(new BeaconBinding(logger, la.ad.viewableImpression.beacon, new BeaconBinding.BeaconCallback() {
                    @Override
                    public final void onBeacon(long pos, @NonNull AdBeacon b) {
                        int p = (int) pos;
                        LoadedAd l = loadedAd.get();
                        if (l == null) {
                            adCtrl.handleError(new AdError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEWABLE_IMPRESSION), p);
                            return;
                        }
                        Beacon beacon = createBeacon(BeaconType.VIMP, p);
                        beacon.adBeacon = l.ad.viewableImpression.beacon;
                        sendBeacon(beacon);
                        sendBeacons(BeaconEvent.VIEWABLE_IMPRESSION);

                        // The viewable impression sends a VIMP beacon, the VIEWABLE_IMPRESSION
                        // URLs and a sync, with no check on the state.
                        urlSender.startSync();
                    }
                }, la.ad.adId));
                beacons.addAll(createAdBeacons(la));
                beaconScheduler = new BeaconTimer(beacons);

                // The load listener is called before the URL beacons are copied and before the
                // state becomes LOADED, so a listener that reacts at once still sees LOADING.
                loadListener.onAdLoaded(la);

                if (la.ad.urlBeacons != null) {
                    // 動画視聴にまつわるビーコンURlはこの変数に保持しておく必要あり
                    trackingBeacons.addAll(la.ad.urlBeacons);
                }

                // If handleError changed the state during the load, for example to ERROR, this
                // raises INVALID_STATE and skips the load beacon and onAdLoad.
                synchronized (lock) {
                    if (state != FiveAdState.LOADING) {
                        // ERROR などになっている可能性がある
                        adCtrl.handleError(new AdError(AdErrorCode.INVALID_STATE), 0);
                        return;
                    }
                    state = FiveAdState.LOADED;
                }

                // load ビーコン
                Map<String, String> extra = new HashMap<>();
                // A check-only load adds a single extra parameter with the value "1" to the LOAD
                // beacon.
                if (onlyCheck) {
                    extra.put(EMPTY, "1");
                }

                Beacon beacon = createBeacon(BeaconType.LOAD, 0);
                beacon.params = extra;
                sendBeacon(beacon);
                sendBeacons(BeaconEvent.LOADED);

                AdEvent a = adCtrl.listener.get();
                if (a != null) {
                    a.onAdLoad();
                }

                return;
            }
        };

        // loadCb is built first but is passed to the store only after beginLoad has moved the
        // state to LOADING.
        if (!beginLoad()) {
            return;
        }
        if (onlyCheck) {
            adStore.checkAd(urlSender, adRequestInfo, loadCb);
        } else {
            adStore.loadAd(adRequestInfo, loadCb);
        }
    }

    /**
     * Starts a sync if the store says a refresh is due. It then allows loading only from
     * NOT_LOADED, so each controller loads once and a second call puts it into ERROR. Last, it
     * takes the SDK sound setting.
     */
    private boolean beginLoad() {
        if (adStore.consumeRefreshRequired()) {
            urlSender.startSync();
        }

        synchronized (lock) {
            if (state != FiveAdState.NOT_LOADED) {
                handleError(new AdError(AdErrorCode.INVALID_STATE), 0);
                return false;
            }
            state = FiveAdState.LOADING;
        }

        // SDKのサウンド設定を反映する
        setSound(AdManager.getInstance().isSoundEnabled());
        return true;
    }

    /**
     * Releases the current view once, even when both close and a posted error task call this, and
     * then clears the container's views through ViewUtils.
     */
    private void releaseViews() {
        BaseAdView existingAd = adView.getAndSet(null);
        if (existingAd != null) {
            existingAd.release();
        }
        ViewUtils.clearViews(this.container);
    }

    @Nullable
    final LoadedAd getLoadedAd() {
        return loadedAd.get();
    }

    private boolean isTrackerActive() {
        return this.tracker != null;
    }

    /**
     * The BeaconTimer is paused before the loaded-ad check, so it pauses even when the call ends
     * in an error.
     */
    @Override
    public final void onPause(final int pos) {
        beaconScheduler.pause();

        LoadedAd la = loadedAd.get();
        if (la == null) {
            handleError(new AdError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_PAUSE), pos);
            return;
        }
        sendBeacon(createBeacon(BeaconType.PAUSE, pos));
        sendBeacons(BeaconEvent.PAUSE);
        notifyEvent(MoatBridge.AdEventType.AD_EVT_PAUSED, pos);
        AdEvent a = listener.get();
        if (a != null) {
            a.onAdPause();
        }
    }

    final FiveAdState getState() {
        synchronized (lock) {
            return state;
        }
    }

    @Override
    public final void onResume(final int pos) {
        LoadedAd la = loadedAd.get();
        if (la == null) {
            handleError(new AdError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_RESUME), pos);
            return;
        }
        sendBeacon(createBeacon(BeaconType.RESUME, pos));
        sendBeacons(BeaconEvent.RESUME);
        notifyEvent(MoatBridge.AdEventType.AD_EVT_PLAYING, pos);

        AdEvent e = listener.get();
        if (e != null) {
            e.onAdResume();
        }
    }

    /**
     * Boxes the position so that sendEvent sends an event that carries a value.
     */
    private void notifyEvent(MoatBridge.AdEventType eventType, int value) {
        sendEvent(eventType, value);
    }

    /**
     * Does nothing without a tracker. Off the main thread it posts itself to the main thread and
     * runs again there. A null value creates an event without a position, and any WrappedException
     * from dispatch is ignored.
     */
    private void sendEvent(final MoatBridge.AdEventType eventType, final Integer value) {
        if (this.tracker == null) {
            return;
        }

        boolean onMainThread = (Looper.myLooper() == Looper.getMainLooper());
        if (onMainThread) {
            try {
                MoatBridge.AdEvent event = (value != null) ? new MoatBridge.AdEvent(eventType, value) : new MoatBridge.AdEvent(eventType);
                this.tracker.dispatchEvent(event);
            } catch (WrappedException e) {
                // do nothing
            }
        } else {
            // UIスレッドでtracking処理を走らせる
            mainHandler.post(new SafeRunnable() {
                @Override
                void execute() {
                    sendEvent(eventType, value);
                }
            });
        }
    }

    /**
     * Captures the loaded ad when the task is created, so the caller must already have one. When
     * the task runs, it skips if the view is gone or not prepared, and otherwise creates the
     * tracker with the partner code and the macro-expanded metadata.
     */
    private Runnable createStartTask() {
        final LoadedAd la = loadedAd.get();
        return new SafeRunnable() {
            @Override
            void execute() {
                if (la.ad != null && la.ad.measurement != null && la.ad.measurement.trackingConfig != null) {
                    BaseAdView view = adView.get();

                    if (view == null) {
                        return;
                    }
                    if (!view.isPrepared()) {
                        return;
                    }

                    Ad.TrackingConfig tc = la.ad.measurement.trackingConfig;

                    try {
                        MoatBridge.TrackerFactory tf = MoatBridge.TrackerFactory.create();
                        tracker = tf.createCustomTracker(new MoatBridge.ReactiveTrackerPlugin(tc.partnerCode));
                        Map<String, String> moatVideoMetadata = new HashMap<>();

                        for (Ad.TrackingParam p : tc.params) {
                            moatVideoMetadata.put(replaceMacros(p.key), replaceMacros(p.value));
                        }

                        // Uses the view's own duration when it is positive and otherwise the
                        // duration from the ad data; for example, a view reporting 0 falls back to
                        // ad.duration.
                        Integer duration = view.getDuration() > 0 ?
                                Integer.valueOf(view.getDuration()) : la.ad.duration;
                        tracker.trackVideoAd(moatVideoMetadata, duration, view);

                        // With Impression timing this runs after playback has started, so START is
                        // sent right after tracking begins.
                        if (tc.timing == Ad.AdTiming.Impression) {
                            sendEvent(MoatBridge.AdEventType.AD_EVT_START, null);
                        }
                    } catch (WrappedException e) {
                    }
                }
            }
        };
    }

    // {{...}} 形式のマクロを読み込み済み広告の値で置換する
    private String replaceMacros(String s) {
        if (!s.contains("{{")) {
            return s;
        }
        LoadedAd la = loadedAd.get();
        return s.replace("{{CAMPAIGN_ID}}", Integer.toString(la.ad.adId.campaignId))
                .replace("{{CREATIVE_ID}}", Integer.toString(la.ad.adId.creativeId))
                .replace("{{APP_ID}}", AdManager.getInstance().config.settings.appId)
                .replace("{{SLOT_ID}}", slotId);
    }

    /**
     * Returns "campaignId:creativeId", for example "12:345", or null before an ad has loaded.
     */
    final String getAdId() {
        LoadedAd l = loadedAd.get();
        if (l == null) {
            return null;
        }
        return l.ad.adId.campaignId + ":" + l.ad.adId.creativeId;
    }

    /**
     * 現在読み込み済みの広告のクリエイティブ種別を返します。
     * 広告のロードがまだの場合は NOT_LOADED を返します。
     *
     * @return 読み込み済み広告のクリエイティブ種別
     */
    @NonNull
    final CreativeType getCreativeType() {
        LoadedAd l = getLoadedAd();
        if (l != null) {
            return l.ad.creativeType;
        }
        return CreativeType.NOT_LOADED;
    }

    /**
     * 現在読み込み済みの広告のレイアウト設定を返します。
     * 広告のロードがまだの場合は null を返します。
     *
     * @return テンプレート/広告クリエイティブに対応するレイアウトオブジェクト
     */
    @Nullable
    final Ad.AdAssetSet getLayoutConfig() {
        LoadedAd l = getLoadedAd();
        if (l == null) {
            return null;
        }
        return Ad.findAssetSet(l.ad, slotId);
    }

    /**
     * Destroys any end card and adds the corner buttons again, since view-through removed them.
     * Only when writeBeacon is true does it send REPLAY and the REWIND URLs, which are resent on
     * every replay. It then reports PLAYING at 0, restarts the view and tells the listener.
     */
    private void replay(final int pos, boolean writeBeacon) {
        LoadedAd la = loadedAd.get();

        if (la == null) {
            handleError(new AdError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_REPLAY), pos);
            return;
        }

        if (this.endCard != null) {
            this.endCard.destroy();
        }
        this.endCard = null;

        // FormatLayout を使って、ボタン類を表示する
        addOverlays(la, adLayout.get());
        if (writeBeacon) {
            sendBeacon(createBeacon(BeaconType.REPLAY, pos));
            sendBeacons(BeaconEvent.REWIND);
        }
        notifyEvent(MoatBridge.AdEventType.AD_EVT_PLAYING, 0);
        BaseAdView view = adView.get();
        if (view != null) {
            view.replay(false);
        }

        AdEvent ac = listener.get();
        if (ac != null) {
            ac.onAdReplay();
        }
    }

    void replayWithBeacon(int pos) {
        replay(pos, true);
    }

    /**
     * Checks here that an ad is loaded, and openClickUrl checks again on its own.
     */
    final void onClick(int pos) {
        LoadedAd la = loadedAd.get();
        if (la == null) {
            handleError(new AdError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLICK), pos);
            return;
        }
        openClickUrl(pos);
    }

    /**
     * Unlike most handlers, it returns quietly without an error when no ad is loaded, but the
     * BeaconTimer has already been paused.
     */
    @Override
    public final void onStalled(final int pos) {
        beaconScheduler.pause();

        if (getLoadedAd() == null) {
            return;
        }

        // ストールビーコンを発行
        sendBeacon(createBeacon(BeaconType.STALLED, pos));
        AdEvent ac = listener.get();
        if (ac != null) {
            ac.onAdStall();
        }
    }

    /**
     * Sends a RECOVERED beacon and calls onAdRecover; when no ad is loaded it returns quietly,
     * like onStalled.
     */
    @Override
    public final void onRecovered(final int pos) {
        if (getLoadedAd() == null) {
            return;
        }

        // 復帰ビーコンを発行
        sendBeacon(createBeacon(BeaconType.RECOVERED, pos));
        AdEvent ac = listener.get();
        if (ac != null) {
            ac.onAdRecover();
        }
    }

    /**
     * Closing is allowed only from LOADED or ERROR, and the state becomes CLOSED before the loaded
     * ad is checked. After that it sends the beacons and STOPPED, releases the views, tells the
     * listener, stops tracking on the main thread and finally lets the loaded ad free its
     * resources.
     */
    final void close(final int pos) {
        synchronized (lock) {
            if (state != FiveAdState.LOADED && state != FiveAdState.ERROR) {
                handleError(new AdError(AdErrorCode.INVALID_STATE), pos);
                return;
            }
            state = FiveAdState.CLOSED;
        }

        LoadedAd la = loadedAd.get();
        if (la == null) {
            handleError(new AdError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLOSE), pos);
            return;
        }

        sendBeacon(createBeacon(BeaconType.CLOSE, pos));
        sendBeacons(BeaconEvent.CLOSE);
        notifyEvent(MoatBridge.AdEventType.AD_EVT_STOPPED, pos);

        releaseViews();

        // listener に通知
        AdEvent ac = listener.get();
        if (ac != null) {
            ac.onAdClose();
        }

        if (isTrackerActive()) {
            MoatBridge.runOnMainThread("stop tracking", new MoatBridge.ThrowingAction() {
                public final void run() throws WrappedException {
                    tracker.stopTracking();
                }
            });
        }

        // closeされた広告に関連したリソースを解放
        la.onClosed();
    }

    /**
     * Sends nothing before load. Otherwise it sends every stored URL beacon whose event matches,
     * in the order the ad listed them.
     */
    private void sendBeacons(BeaconEvent event) {
        if (loadedAd.get() == null) {
            return;
        }

        for (BeaconEntry e : trackingBeacons) {
            if (e.event == event) {
                sendBeaconUrl(event, e.url);
            }
        }
    }

    /**
     * For an event such as IMPRESSION, each URL goes out once per controller even if the event
     * fires again, while the same URL under a different event is tracked apart. Click, rewind,
     * pause and resume skip this record and are sent every time.
     */
    private void sendBeaconUrl(BeaconEvent eventName, String url) {
        if (immediateBeaconTypes.contains(eventName)) {
            urlSender.sendUrl(url);
            return;
        }
        if (!sentBeaconUrls.containsKey(eventName)) {
            sentBeaconUrls.put(eventName, new HashSet<String>());
        }
        if (sentBeaconUrls.get(eventName).add(url)) {
            urlSender.sendUrl(url);
        }
    }

    /**
     * Holds a context and an intent until AdManager runs this pending task, which then starts the
     * activity.
     */
    static final class StartActivityTask extends SafeRunnable {
        private final Context context;
        private final Intent intent;

        StartActivityTask(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        void execute() {
            this.context.startActivity(this.intent);
        }
    }


}
