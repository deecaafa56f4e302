/*
 * Drives one ad slot from loading to closing. A load goes through AdStore, and the result reaches
 * the callback built in load. That callback stores the LoadedAd, builds the BeaconTimer and moves
 * the state from LOADING to LOADED under stateLock. Playback callbacks from the attached view (the
 * AdEventListener methods) then turn into beacons and beacon URLs sent through the AdLoader, into
 * tracker events dispatched on the main thread, and into notifications to the public AdEvent
 * listener. Full-screen display is delegated to an AdDialogController, and any error moves the
 * state to ERROR and releases the view on the main thread.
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
import android.view.ViewGroup;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdRequestInfo;
import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AutoCloseMode;
import com.elvovia.ad.internal.ad.RedirectType;
import com.elvovia.ad.internal.ad.TimingMode;
import com.elvovia.ad.internal.ad.beacon.AdBeacon;
import com.elvovia.ad.internal.ad.beacon.BeaconEntry;
import com.elvovia.ad.internal.ad.beacon.BeaconEvent;
import com.elvovia.ad.internal.ad.beacon.BeaconInfo;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutAction;
import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.beacon.BeaconBinding;
import com.elvovia.ad.internal.beacon.BeaconTimer;
import com.elvovia.ad.internal.beacon.DisplayMode;
import com.elvovia.ad.internal.cache.AssetCache;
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
 * The playback callbacks use timeTracker without a null check, and timeTracker is assigned only in
 * the load callback, so the attached view must not report playback before a load has completed.
 */
class AdController implements AdEventListener {

    /**
     * Holder of the attached AdView. Null when no view is attached.
     */
    @Nullable
    private AdViewHolder adViewHolder;
    /**
     * If AdView is attached to this controller,
     * the following field holds the AdView.
     */
    final AtomicReference<BaseAdView> adViewRef = new AtomicReference<BaseAdView>(null);

    /**
     * Optional layout view; may be {@code null}.
     */
    @Nullable
    private final CustomLayoutView adLayout;
    /**
     * Starts redirect and URL activities and is handed to the full-screen dialog; the constructor
     * also registers it, held weakly, in AdManager's slotContexts under this slot id.
     */
    private final Context context;
    /**
     * Read fresh at every notification, so setListener can swap it at any time; when it is null,
     * notifications are skipped.
     */
    private final AtomicReference<AdEvent> listenerRef = new AtomicReference<AdEvent>(null);
    /**
     * Used only to build the redirect URL from the redirect beacon in handleClick.
     */
    private final AdConfig config;

    /**
     * Starts true and is overwritten by applySound; every beacon records its value and a newly
     * attached view is set from it.
     */
    final AtomicBoolean soundEnabled = new AtomicBoolean(true);
    /**
     * The loaded ad, or {@code null} before loading.
     */
    private final AtomicReference<LoadedAd> loadedAdRef = new AtomicReference<LoadedAd>(null);
    /**
     * Used for the request info, the context registration, the internal browser, asset set lookup
     * and the {{SLOT_ID}} macro.
     */
    final String slotId;
    private final AdRequestInfo adRequestInfo;
    protected final Logger logger;
    /**
     * Despite its type, this controller uses it for reporting: it sends beacons, raw beacon URLs
     * and the error request, and starts syncs after impressions and view-through.
     */
    private final AdLoader beaconReporter;
    /**
     * Supplies the ad on load and receives the lock, remove and ad option updates that follow
     * impressions, view-through and sound changes.
     */
    private final AdStore adStore;
    /**
     * Guards the state of this controller.
     */
    private final Object stateLock = new Object();
    /**
     * URL beacons of the loaded ad
     */
    private final List<BeaconEntry> urlBeacons = new ArrayList<BeaconEntry>();
    /**
     * Beacon URLs of these events are sent every time the event occurs. URLs of other events
     * are sent only once, tracked in sentBeacons.
     */
    private final Set<BeaconEvent> everyTimeBeaconEvents = new HashSet<>(
            Arrays.asList(
                    BeaconEvent.CLICK_BEACON,
                    BeaconEvent.REWIND,
                    BeaconEvent.PAUSE,
                    BeaconEvent.RESUME
            )
    );
    /**
     * Holds, per event, the URLs already sent for events outside everyTimeBeaconEvents;
     * sendBeaconOnce creates the sets lazily and nothing in this class clears them.
     */
    private final EnumMap<BeaconEvent, Set<String>> sentBeacons = new EnumMap<>(BeaconEvent.class);
    /**
     * Passed through to the full-screen dialog.
     */
    private final AssetCache assetCache;
    /**
     * Keeps the VIEW_THROUGH beacon and the VT_100 URLs to one send per controller, even when a
     * replay leads to a second view-through.
     */
    private boolean viewThroughSent = false;
    /**
     * Null until the load callback builds it from the impression, viewable impression and
     * play-time bindings; update, pause, complete and volume updates drive those bindings.
     */
    private BeaconTimer timeTracker = null;
    private final boolean useInternalBrowser;
    /**
     * Highest volume reported by onVolumeUpdate, starting at 0; each beacon created afterwards
     * carries it.
     */
    private double maxVolume = 0;
    /**
     * Read and written only under stateLock; the transitions are NOT_LOADED to LOADING in
     * beginLoad, LOADING to LOADED on load, LOADED or ERROR to CLOSED in close, and any state to
     * ERROR in handleError.
     */
    private FiveAdState state = FiveAdState.NOT_LOADED;
    /**
     * Null until a tracking task succeeds; while it is null, trackEventWithValue does nothing and
     * isTrackingStarted is false.
     */
    private MoatBridge.VideoTrackerWrapper measurer = null;
    /**
     * These three flags are set once and never reset, so a replay does not resend the quartile
     * events.
     */
    private boolean firstQuartileSent = false;
    private boolean midPointSent = false;
    private boolean thirdQuartileSent = false;
    /**
     * Bound to the main looper; view release, redirects, reattachment, tracking setup and
     * off-thread tracker events are posted through it.
     */
    private final Handler mainHandler;
    /**
     * Non-null while the full-screen dialog exists; isFullScreen, and so the display mode recorded
     * in beacons, depends only on this field.
     */
    @Nullable private AdDialogController fullScreenAd = null;

    AdController(
            Context context,
            Logger logger,
            String slotId,
            FiveAdFormat format,
            @Nullable CustomLayoutView adLayout,
            AdStore adStore,
            AdConfig config,
            AdLoader beaconReporter,
            AssetCache assetCache,
            boolean useInternalBrowser
    ) {
        this.context = context;
        this.logger = logger;
        this.slotId = slotId;
        this.adLayout = adLayout;
        this.adStore = adStore;
        this.config = config;
        this.beaconReporter = beaconReporter;
        this.useInternalBrowser = useInternalBrowser;
        // The request info uses the app id from AdManager's global settings and the format given
        // here, and is reused for every beacon and for the load request.
        this.adRequestInfo = AdRequestInfo.create(AdManager.getInstance().config.settings.appId, slotId, format, false);
        AdManager.getInstance().slotContexts.put(slotId, new WeakReference<>(context));
        this.assetCache = assetCache;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    final void restart() {
        // With no view the ad restarts from 0; otherwise it restarts from the current position,
        // telling the view whether playback has ended.
        final @Nullable BaseAdView adView = adViewRef.get();
        if (adView == null) {
            replay(0, true, false);
            return;
        }
        // Both branches pass withBeacon as true, so each restart sends a REPLAY beacon and the
        // REWIND URLs.
        replay(adView.getCurrentPosition(),
                true,
                adView.isEnded()
        );
    }

    final void attachAdView(BaseAdView adView) {
        final @Nullable LoadedAd loadedAd = loadedAdRef.get();
        // Before a load nothing is attached, and the view is not even stored, so a later attach
        // must be requested again.
        if (loadedAd == null) {
            return;
        }
        adViewRef.set(adView);
        adViewHolder = new AdViewHolder(adView);
        // The current sound flag is pushed to the view before prepare, so the view is configured
        // from soundEnabled before playback can begin.
        adView.setSoundEnabled(soundEnabled.get());
        if (adLayout != null) {
            adViewHolder.setLayout(adLayout);
        }
        adView.prepare();
        // A tracking task is handed over only for OnLoad timing, when the tracker bridge is
        // initialized and no tracker exists yet; otherwise null is passed. Impression timing
        // starts tracking from onVideoStart instead.
        adView.runWhenPrepared(
                MoatBridge.getStatus() == MoatStatus.INITIALIZED &&
                        measurer == null &&
                        loadedAd.ad.measurement != null &&
                        loadedAd.ad.measurement.trackingConfig != null &&
                        loadedAd.ad.measurement.trackingConfig.timing == Ad.AdTiming.OnLoad ? createTrackingTask() : null);
    }

    @Override
    public final void handleError(final AdError error, int position) {
        // Reading and replacing the state in one locked step lets exactly one of several
        // concurrent or repeated errors see a previous state other than ERROR.
        final FiveAdState previousState;
        synchronized (stateLock) {
            previousState = state;
            state = FiveAdState.ERROR;
        }
        // format error message
        String errorMessage;
        // With both a message and a cause, the text is "message causeMessage stackTrace"; with
        // only a cause it is "causeMessage stackTrace"; with only a message it is the message
        // itself.
        if (error.message != null && error.cause != null) {
            errorMessage = String.format("%s %s %s", error.message, error.cause.getMessage(), Log.getStackTraceString(error.cause));
        } else {
            errorMessage = error.cause == null ? error.message : String.format("%s %s", error.cause.getMessage(), Log.getStackTraceString(error.cause));
        }
        final AdErrorCode errorCode = error.code;
        new StringBuilder("error: ").append(errorCode.name()).append(", ").append(errorMessage);
        final LoadedAd loadedAd = loadedAdRef.get();
        // Only the first error is reported, through the error request and the ERROR beacon URLs;
        // later errors still reach the listener below.
        if (previousState != FiveAdState.ERROR) {
            // report only the first error
            beaconReporter.sendRequest(adRequestInfo, errorCode, errorMessage, loadedAd, soundEnabled.get(), position);
            sendBeaconsFor(BeaconEvent.ERROR);
        }

        // The public code is mapped from the internal one, so the listener never sees the internal
        // code directly.
        final AdEvent listener = this.listenerRef.get();
        if (listener != null) {
            listener.onAdError(AdErrorCode.toPublicCode(errorCode));
        }

        // Posted so the view is released and removed on the main thread, whichever thread reported
        // the error.
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                releaseView();
            }
        });
    }

    /**
     * Open redirect URL in browser or internal WebView. Send ad beacon and redirect
     * beacon.
     * <p>
     * How the redirect is handled depends on the redirect type of the loaded ad.
     */
    final void handleClick() {
        final BaseAdView adView = adViewRef.get();
        final int position;
        if (adView != null) {
            position = adView.getCurrentPosition();
        } else {
            position = 0;
        }
        // Without a loaded ad there is nothing to redirect to, so the click becomes an error
        // reported at the current position.
        if (loadedAdRef.get() == null) {
            this.handleError(
                    new AdError(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLICK),
                    position
            );
            return;
        }

        final LoadedAd loadedAd = loadedAdRef.get();
        if (loadedAd == null) {
            this.handleError(
                    new AdError(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_DO_REDIRECT),
                    position
            );
            return;
        }
        final AdEvent listener = this.listenerRef.get();

        // Prepare redirect beacon
        final Beacon beacon = createBeacon(BeaconType.REDIRECT, position);
        beacon.retriable = false;

        // CLICK_BEACON is in everyTimeBeaconEvents, so its URLs go out on every click, not only
        // the first.
        sendBeaconsFor(BeaconEvent.CLICK_BEACON);

        // Now begin redirect process

        (new Thread(new SafeRunnable() {
            @Override
            final void execute() {
                // With sendAsBeacon false, buildRedirectUrl produces the redirect URL itself; the
                // BEACON and REDIRECT_TO_APP branches set it to true before the same beacon is
                // sent through sendBeacon.
                beacon.sendAsBeacon = false;
                final String url = config.buildRedirectUrl(beacon);
                final Uri uri = Uri.parse(url);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // When the app id equals this literal, the intent starts through AdManager's task
                // runner, and onAdClick plus the clearing of the pending task run on main;
                // useInternalBrowser and the ad's redirect type are not consulted.
                if (AdManager.getInstance().config.settings.appId.equals("<APP_ID>")) {
                    AdManager.getInstance().setPendingTask(new StartActivityTask(context, intent));
                    mainHandler.post(new SafeRunnable() {
                        @Override
                        final void execute() {
                            if (listener != null) {
                                listener.onAdClick();
                            }
                            AdManager.getInstance().setPendingTask(null);
                        }
                    });
                    return;
                }
                // In this branch, openInternalBrowser and onAdClick both run on the worker thread
                // rather than the main thread.
                if (useInternalBrowser) {
                    AdManager.getInstance().openInternalBrowser(slotId, intent);
                    if (listener != null) {
                        listener.onAdClick();
                    }
                } else {
                    // The redirect type is read from the captured loadedAd, not from loadedAdRef
                    mainHandler.post(new SafeRunnable() {
                        @Override
                        final void execute() {
                            final RedirectType rt = loadedAd.ad.redirectType;
                            // With REDIRECT_IN_WEBVIEW, the external browser intent is used when
                            // the in-app browser is unavailable.
                            if (rt == RedirectType.REDIRECT_IN_BROWSER) {
                                startActivityIntent(intent);
                            } else if (rt == RedirectType.REDIRECT_IN_WEBVIEW) {
                                if (InAppBrowser.isAvailable(context)) {
                                    InAppBrowser.open(context, url);
                                } else {
                                    startActivityIntent(intent);
                                }
                            } else if (rt == RedirectType.BEACON) {
                                beacon.sendAsBeacon = true;
                                sendBeacon(beacon);
                            } else if (rt == RedirectType.REDIRECT_TO_APP) {
                                final @Nullable String appUrl = loadedAd.ad.appUrl;
                                if (appUrl != null) {
                                    beacon.sendAsBeacon = true;
                                    sendBeacon(beacon);
                                    // try opening the app
                                    try {
                                        // The app URL is parsed as an intent URI, so it can carry
                                        // an action, data and extras, not only a link.
                                        final Intent triedIntent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
                                        // Adding BROWSABLE, clearing the component and selector,
                                        // and stripping the URI grant flags limits the parsed
                                        // intent to browsable activities, and it cannot pass URI
                                        // permissions to the target.
                                        triedIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                        triedIntent.setComponent(null);
                                        triedIntent.setSelector(null);
                                        triedIntent.setFlags(triedIntent.getFlags()
                                                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                                        context.startActivity(triedIntent);
                                    } catch (Throwable e) {
                                        // e.g. ActivityNotFoundException
                                        new StringBuilder("failed to open appUrl: ").append(appUrl)
                                                .append(", fallback to redirect in browser...");
                                        // fallback to redirect in browser
                                        startActivityIntent(intent);
                                    }
                                } else {
                                    // if no appUrl is specified, just redirect in browser
                                    startActivityIntent(intent);
                                }
                            }
                            // onAdClick follows every redirect type, including a type that matches
                            // none of the branches above.
                            if (listener != null) {
                                listener.onAdClick();
                            }
                        }
                    });
                }
            }
        })).start();
    }

    /**
     * Starts the held intent from the held context when run; handleClick hands one to AdManager as
     * a pending task.
     */
    static final class StartActivityTask extends SafeRunnable {
        private final Context context;
        private final Intent intent;
        StartActivityTask(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }
        @Override
        final void execute() {
            this.context.startActivity(this.intent);
        }
    }

    @Override
    public final void onVideoStart() {
        final LoadedAd loadedAd = loadedAdRef.get();
        if (loadedAd == null) {
            this.handleError(
                    new AdError(
                            AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIDEO_START
                    ),
                    0
            );
            return;
        }

        final AdEvent listener = this.listenerRef.get();
        if (listener != null) {
            listener.onAdStart();
        }

        // Tracking is considered only when the tracker bridge is initialized and the ad carries a
        // tracking config.
        if (
                MoatBridge.getStatus() == MoatStatus.INITIALIZED &&
                        loadedAd.ad.measurement != null &&
                        loadedAd.ad.measurement.trackingConfig != null
        ) {
            // With Impression timing, the first start creates the tracker, and the task sends
            // AD_EVT_START itself once tracking begins; with OnLoad timing, the tracker was
            // created at attach time, so only the start event is sent here.
            if (loadedAd.ad.measurement.trackingConfig.timing == Ad.AdTiming.Impression) {
                // impression timing
                if (measurer == null) {
                    mainHandler.post(createTrackingTask());
                }
            } else {
                // onload timing
                trackEventWithValue(MoatBridge.AdEventType.AD_EVT_START, null);
            }
        }
    }

    @Override
    public final void onPlayTime(int current) {
        final LoadedAd loadedAd = loadedAdRef.get();
        if (loadedAd == null) {
            this.handleError(
                    new AdError(
                            AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOVIE_TIME_UPDATE
                    ),
                    current
            );
            return;
        }

        // Feeds the position to the BeaconTimer, which fires the impression, viewable impression
        // and play-time bindings built at load.
        timeTracker.update(current);

        if (this.isTrackingStarted()) {
            final LoadedAd currentAd = loadedAdRef.get();
            if (currentAd == null) {
                this.handleError(
                        new AdError(
                                AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOAT_TIME_BEACON
                        ),
                        current
                );
            } else {
                final Ad ad = currentAd.ad;
                // Thresholds use integer division and a strict comparison. For a duration of 30000
                // they are 7500, 15000 and 22500: 7500 sends nothing and 7501 sends the first
                // quartile. One update that jumps past several thresholds sends each of them in
                // order.
                if (current > ad.duration * 1 / 4 && !firstQuartileSent) {
                    firstQuartileSent = true;
                    trackEvent(MoatBridge.AdEventType.AD_EVT_FIRST_QUARTILE, current);
                }
                if (current > ad.duration * 2 / 4 && !midPointSent) {
                    midPointSent = true;
                    trackEvent(MoatBridge.AdEventType.AD_EVT_MID_POINT, current);
                }
                if (current > ad.duration * 3 / 4 && !thirdQuartileSent) {
                    thirdQuartileSent = true;
                    trackEvent(MoatBridge.AdEventType.AD_EVT_THIRD_QUARTILE, current);
                }
            }
        }

        // Progress is clamped to the duration; for example, current 30500 with duration 30000
        // reports 30000 to the layout and the dialog.
        final int fixedCurrent = Math.min(current, loadedAd.ad.duration);
        if (adLayout != null) {
            adLayout.onProgress(fixedCurrent, loadedAd.ad.duration);
        }
        if (fullScreenAd != null) {
            fullScreenAd.onProgress(fixedCurrent, loadedAd.ad.duration);
        }
    }

    @Override
    public void onViewThrough(int lastPosition) {
        final LoadedAd loadedAd = loadedAdRef.get();
        if (loadedAd == null) {
            this.handleError(
                    new AdError(
                            AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEW_THROUGH
                    ),
                    lastPosition
            );
            return;
        }

        // Completes the timer at the last position before any beacons are sent.
        this.timeTracker.complete(lastPosition);

        // Beacon once
        if (!viewThroughSent) {
            viewThroughSent = true;
            sendBeacon(
                    createBeacon(BeaconType.VIEW_THROUGH, lastPosition)
            );
            sendBeaconsFor(BeaconEvent.VT_100);
        }

        adViewRef.get();
        // With no auto-close mode, NONE or VIEW_THROUGH, the ad is locked in the store at
        // view-through; an ad in START mode was already locked at impression time.
        if (
                (loadedAd.ad.autoCloseMode == null ||
                        loadedAd.ad.autoCloseMode == AutoCloseMode.NONE ||
                        loadedAd.ad.autoCloseMode == AutoCloseMode.VIEW_THROUGH)
        ) {
            adStore.lockAd(loadedAd.ad.adId);
            beaconReporter.startSync();
        }
        // In full-screen, show the end screen
        if (this.isFullScreen()) {
            if (fullScreenAd != null) {
                fullScreenAd.showEndScreen();
            }
        }

        final AdEvent listener = this.listenerRef.get();
        if (listener != null) {
            listener.onAdViewThrough();
        }

        // branch to specific action for replay behavior
        Ad.AdAssetSet assetSet = this.getCurrentCreative();
        Ad.AdAssetSet.ReplayBehavior behavior = Ad.AdAssetSet.ReplayBehavior.NONE;
        if (assetSet != null && assetSet.replayConfig != null) {
            behavior = assetSet.replayConfig.behavior;
        }

        switch (behavior) {
            case REPLAY_WITH_BEACON:
                replay(lastPosition, true, false);
                break;
            case REPLAY_WITHOUT_BEACON:
                replay(lastPosition, false, false);
                break;
        }

        // The complete event is sent after any replay has been triggered; it is dropped when no
        // tracker exists.
        trackEventWithValue(MoatBridge.AdEventType.AD_EVT_COMPLETE, null);
    }

    /**
     * Create a beacon for the loaded ad and the current display and sound state.
     */
    private Beacon createBeacon(BeaconType type, long position) {
        // The beacon takes a snapshot of the current display mode, sound flag and maximum volume,
        // so the order of state changes around a call decides what it records.
        return new Beacon(
                loadedAdRef.get(),
                adRequestInfo,
                type,
                currentDisplayMode(),
                soundEnabled.get(),
                position,
                maxVolume
        );
    }

    /**
     * Create bindings for the play-time beacons of the loaded ad.
     */
    private List<BeaconBinding> createPlayTimeBindings(@NonNull LoadedAd loadedAd) {
        List<BeaconBinding> bindings = new ArrayList<>();
        // One binding per play-time beacon; its callback reads loadedAdRef when it fires, not the
        // ad captured here.
        for (final AdBeacon ab : loadedAd.ad.getPlayTimeBeacons()) {
            final BeaconBinding bb = new BeaconBinding(
                    logger,
                    ab,
                    new BeaconBinding.BeaconCallback() {
                        @Override
                        public final void onBeacon(long elapsed, @NonNull AdBeacon beaconAd) {
                            final LoadedAd loadedAd = loadedAdRef.get();
                            if (loadedAd == null) {
                                handleError(
                                        new AdError(
                                                AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_PLAY_TIME_BEACON
                                        ),
                                        (int)elapsed
                                );
                                return;
                            }
                            final BeaconInfo beaconInfo;
                            // An AdBeacon without beacon info produces no beacon of its own, but
                            // its URL entries are still sent.
                            if ((beaconInfo = loadedAd.ad.getBeaconInfo(beaconAd)) != null) {
                                final Beacon beacon = createBeacon(beaconInfo.type, elapsed);
                                beacon.adBeacon = beaconAd;
                                sendBeacon(beacon);
                            }

                            // send URL beacons
                            for (final BeaconEntry be : loadedAd.ad.getBeaconEntries(beaconAd)) {
                                beaconReporter.sendUrl(be.url);
                            }
                        }
                    },
                    loadedAd.ad.adId
            );
            bindings.add(bb);
        }
        return bindings;
    }

    /**
     * Replay the Ad, sending the replay beacon if {@code withBeacon} is true.
     */
    private void replay(final int position, boolean withBeacon, boolean ended) {
        if (loadedAdRef.get() == null) {
            this.handleError(
                    new AdError(
                            AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_REPLAY
                    ),
                    position
            );
            return;
        }
        if (withBeacon) {
            sendBeacon(createBeacon(BeaconType.REPLAY, position));
            sendBeaconsFor(BeaconEvent.REWIND);
        }
        // The PLAYING event always carries position 0, whatever position the replay started from.
        trackEvent(MoatBridge.AdEventType.AD_EVT_PLAYING, 0);
        BaseAdView adView = adViewRef.get();
        if (adView != null) {
            // The ended flag passes through to the view; without an attached view, only beacons
            // and the listener are affected.
            adView.replay(ended);
        }
        AdEvent listener = listenerRef.get();
        if (listener != null) {
            listener.onAdReplay();
        }
    }

    private void startActivityIntent(Intent intent) {
        context.startActivity(intent);
    }

    private void trackEvent(MoatBridge.AdEventType eventType, int position) {
        trackEventWithValue(eventType, position);
    }

    private void trackEventWithValue(final MoatBridge.AdEventType eventType, final Integer value) {
        if (measurer == null) {
            return;
        }
        // Events are dispatched on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                final MoatBridge.AdEvent event;
                if (value != null) {
                    event = new MoatBridge.AdEvent(eventType, value);
                } else {
                    event = new MoatBridge.AdEvent(eventType);
                }
                measurer.dispatchEvent(event);
            } catch (WrappedException wex) {
            }
        } else {
            mainHandler.post(new SafeRunnable() {
                @Override
                final void execute() {
                    trackEventWithValue(eventType, value);
                }
            });
        }
    }

    private void sendBeacon(Beacon beacon) {
        beaconReporter.sendBeacon(beacon);
    }

    /**
     * Send all beacon URLs whose trigger is the given event
     */
    private void sendBeaconsFor(BeaconEvent eventType) {
        // Before load urlBeacons is empty anyway; the check also makes any event sent before load
        // a no-op.
        if (loadedAdRef.get() == null) {
            return;
        }
        // Only entries of the loaded ad are in urlBeacons; they are added once, on load.
        for (BeaconEntry entry : urlBeacons) {
            if (entry.event == eventType) {
                sendBeaconOnce(eventType, entry.url);
            }
        }
    }

    /**
     * Send beacon URL using AdLoader. Events in everyTimeBeaconEvents send the URL every time;
     * other events send the URL unless it has already been sent.
     */
    private void sendBeaconOnce(BeaconEvent event, String beaconUrl) {
        // Example: an IMPRESSION URL "u" is sent on the first call, because add returns true; on a
        // second call add returns false and nothing is sent. A PAUSE URL is sent on every pause.
        if (everyTimeBeaconEvents.contains(event)) {
            beaconReporter.sendUrl(beaconUrl);
        } else {
            if (!sentBeacons.containsKey(event)) {
                sentBeacons.put(event, new HashSet<String>());
            }
            if (sentBeacons.get(event).add(beaconUrl)) {
                beaconReporter.sendUrl(beaconUrl);
            }
        }
    }

    private void startFullScreen(final int currentPosition) {
        // Without a view, a loaded ad, or a full-screen layout in this slot's asset set, the call
        // returns silently and sends no beacon.
        final BaseAdView adView = adViewRef.get();
        if (adView == null) {
            return;
        }

        final LoadedAd loadedAd = loadedAdRef.get();
        if (loadedAd == null) {
            return;
        }
        final Ad.AdAssetSet assetSet = getCurrentCreative();
        if (assetSet == null || assetSet.fullScreenLayout == null) {
            return;
        }
        final HtmlAdPresenter.WebViewCallback callback;
        // The HTML callback is created only when a main or end screen custom layout has HTML in
        // its portrait or landscape layout; landscapeLayout may be null, portraitLayout is read
        // without a check.
        if ((assetSet.fullScreenLayout.mainLayout.customLayout != null
                && HtmlAdDetector.hasHtmlComponent(assetSet.fullScreenLayout.mainLayout.customLayout.portraitLayout))
                || (assetSet.fullScreenLayout.mainLayout.customLayout != null
                && assetSet.fullScreenLayout.mainLayout.customLayout.landscapeLayout != null
                && HtmlAdDetector.hasHtmlComponent(assetSet.fullScreenLayout.mainLayout.customLayout.landscapeLayout))
                || (assetSet.fullScreenLayout.endLayout.customLayout != null
                && HtmlAdDetector.hasHtmlComponent(assetSet.fullScreenLayout.endLayout.customLayout.portraitLayout))
                || (assetSet.fullScreenLayout.endLayout.customLayout != null
                && assetSet.fullScreenLayout.endLayout.customLayout.landscapeLayout != null
                && HtmlAdDetector.hasHtmlComponent(assetSet.fullScreenLayout.endLayout.customLayout.landscapeLayout))) {
            callback = new HtmlAdPresenter.WebViewCallback() {

                @Override
                public final void onInstallClick() {
                    handleClick();
                }

                @Override
                public final void onError(Throwable t) {
                    final int position;
                    if (adViewRef.get() != null) {
                        position = adViewRef.get().getCurrentPosition();
                    } else {
                        position = 0;
                    }
                    handleError(new AdError(
                                    AdErrorCode.HTML_CONTENT_ERROR,
                                    null,
                                    t
                            ),
                        position
                    );
                }

                /**
                 * HTML ad callback: choice is clicked
                 *
                 * @param choice selected choice
                 */
                @Override
                public final void onChoiceSelected(int choice) {
                    // Uses the view captured when full screen started, even if adViewRef has
                    // changed since.
                    sendQuestionnaire(adView.getCurrentPosition(), choice);
                }

                @Override
                public final void onBackClick() {
                    closeCurrentAd();
                }
            };
        } else {
            callback = null;
        }

        // Maps each custom layout action to a controller call; NONE, and OPEN_URL without a URL,
        // do nothing.
        final CustomLayoutView.AreaClickListener areaClickListener = new CustomLayoutView.AreaClickListener() {
            @Override
            public final void onAreaClick(CustomLayoutAction customAction, int pos) {
                switch (customAction.type) {
                    case NONE:
                        break;
                    case PAUSE_RESUME:
                        togglePause();
                        break;
                    case REDIRECT:
                        if (fullScreenAd == null) {
                            break;
                        }
                        // once the end screen is shown, its redirect setting applies
                        boolean closeAfterRedirect;
                        // The end screen's custom layout flag applies first, then its
                        // call-to-action flag; before the end screen, the main layout's custom
                        // layout flag applies first, then its button placement flag. Each path
                        // defaults to false.
                        if (fullScreenAd.hasSecondaryView()) {
                            if (assetSet.fullScreenLayout.endLayout.customLayout != null) {
                                closeAfterRedirect = assetSet.fullScreenLayout.endLayout.customLayout.closeOnRedirect;
                            } else {
                                if (assetSet.fullScreenLayout.endLayout.callToAction != null) {
                                    closeAfterRedirect = assetSet.fullScreenLayout.endLayout.callToAction.closeOnRedirect;
                                } else {
                                    closeAfterRedirect = false;
                                }
                            }
                        } else {
                            if (assetSet.fullScreenLayout.mainLayout.customLayout != null) {
                                closeAfterRedirect = assetSet.fullScreenLayout.mainLayout.customLayout.closeOnRedirect;
                            } else {
                                if (assetSet.fullScreenLayout.mainLayout.buttonPlacement != null) {
                                    closeAfterRedirect = assetSet.fullScreenLayout.mainLayout.buttonPlacement.closeOnRedirect;
                                } else {
                                    closeAfterRedirect = false;
                                }
                            }
                        }
                        fullScreenAd.redirect(closeAfterRedirect);
                        break;
                    case PLAY_IN_FULLSCREEN:
                        enterFullScreen(pos);
                        break;
                    case TOGGLE_SOUND:
                        // Goes through setSoundEnabled, so the toggle is also saved in the store's
                        // ad options.
                        setSoundEnabled(!soundEnabled.get());
                        break;
                    case REPLAY:
                        if (fullScreenAd != null) {
                            fullScreenAd.showReplay();
                        }
                        break;
                    case CLOSE:
                        close(pos);
                        break;
                    case OPEN_URL:
                        if (customAction.url == null) {
                            break;
                        }
                        openUrl(customAction.url);
                        break;
                }
            }
        };

        // The dialog receives the same view and holder as the inline display, along with this
        // controller as its event target.
        fullScreenAd = new AdDialogController(
                context,
                adView,
                this,
                loadedAd,
                assetSet.fullScreenLayout,
                adViewHolder,
                callback,
                areaClickListener,
                assetCache
        );
        fullScreenAd.show();

        // fullScreenAd is set before this beacon is created, so it records FULL_SCREEN display
        // mode.
        sendBeacon(createBeacon(BeaconType.ENTER_FULL_SCREEN, currentPosition));
        trackEvent(MoatBridge.AdEventType.AD_EVT_ENTER_FULLSCREEN, currentPosition);
    }

    /**
     * Move the state from NOT_LOADED to LOADING.
     *
     * @return	true for OK; false for failure
     */
    private boolean beginLoad() {
        // A pending refresh starts a sync even when the state check below then fails.
        if (adStore.consumeRefreshRequired()) {
            beaconReporter.startSync();
        }
        synchronized (stateLock) {
            // A second load on the same controller fails here, and handleError moves the state to
            // ERROR; the lock is reentrant, so calling it while holding stateLock does not block.
            if (state != FiveAdState.NOT_LOADED) {
                handleError(new AdError(AdErrorCode.INVALID_STATE), 0);
                return false;
            }
            state = FiveAdState.LOADING;
        }
        // Apply the current global sound setting.
        this.applySound(AdManager.getInstance().isSoundEnabled());
        return true;
    }

    private DisplayMode currentDisplayMode() {
        if (isFullScreen()) {
            return DisplayMode.FULL_SCREEN;
        }
        return DisplayMode.NORMAL;
    }

    /**
     * Detach and release the ad view and remove the layout from its parent.
     */
    private void releaseView() {
        // getAndSet makes the release happen at most once when releaseView runs more than once, for
        // example after an error and then a close.
        final BaseAdView adViewToDetach = adViewRef.getAndSet(null);
        if (adViewToDetach != null) {
            adViewToDetach.release();
        }

        // The parent is captured before removal so it can be asked to lay out again afterwards.
        ViewGroup parent = adLayout != null ? (ViewGroup)adLayout.getParent() : null;
        ViewUtils.removeFromParent(adLayout);
        if (parent != null) {
            parent.requestLayout();
        }
    }

    @Nullable private Ad.AdAssetSet getCurrentCreative() {
        final LoadedAd loadedAd = loadedAdRef.get();
        if (loadedAd == null) {
            return null;
        }
        // Picks the asset set of the loaded ad that belongs to this slot; the result can be null,
        // and callers check for that.
        return Ad.findAssetSet(loadedAd.ad, slotId);
    }

    private boolean isFullScreen() {
        return fullScreenAd != null;
    }

    private boolean isTrackingStarted() {
        return (measurer != null);
    }

    private Runnable createTrackingTask() {
        // The task keeps the ad loaded when it was created and checks the view only when it runs.
        final LoadedAd loadedAd = loadedAdRef.get();

        return new SafeRunnable() {
            @Override
            final void execute() {
                if (loadedAd.ad == null ||
                        loadedAd.ad.measurement == null ||
                        loadedAd.ad.measurement.trackingConfig == null
                        ) {
                    return;
                }

                final BaseAdView adView = adViewRef.get();
                if (adView == null) {
                    return;
                }

                // If the player is not prepared, no tracker is created, so later tracker events
                // stay no-ops unless another task runs.
                if (!adView.isPrepared()) {
                    // player is not available
                    return;
                }

                final Ad.TrackingConfig trackingConfig = loadedAd.ad.measurement.trackingConfig;
                try {
                    final MoatBridge.TrackerFactory tf = MoatBridge.TrackerFactory.create();
                    // measurer is assigned before trackVideoAd, so an exception thrown later
                    // leaves a tracker in place and isTrackingStarted true.
                    measurer = tf.createCustomTracker(new MoatBridge.ReactiveTrackerPlugin(trackingConfig.partnerCode));

                    Map<String, String> m = new HashMap<>();
                    for (Ad.TrackingParam tp : trackingConfig.params) {
                        // Macros are replaced in both keys and values of the tracking parameters.
                        m.put(substituteMacros(tp.key), substituteMacros(tp.value));
                    }

                    // get media duration of the movie
                    final Integer duration;
                    // The player's duration wins when it is positive; a player reporting 0 falls
                    // back to the duration in the ad response.
                    if (adView.getDuration() > 0) {
                        duration = adView.getDuration();
                    } else {
                        // fallback to duration specified in Ad response
                        duration = loadedAd.ad.duration;
                    }

                    measurer.trackVideoAd(m, duration, adView);

                    // with impression timing, AD_EVT_START is sent as soon as tracking starts
                    if (trackingConfig.timing == Ad.AdTiming.Impression) {
                        trackEventWithValue(MoatBridge.AdEventType.AD_EVT_START, null);
                    }
                } catch (WrappedException wex) {
                    // tracking errors are ignored
                }
            }
        };
    }

    /**
     * Returns the state of this controller.
     *
     * @return	state
     */
    public final FiveAdState getState() {
        // Taking the lock gives a value consistent with the transitions made in the other locked
        // blocks.
        synchronized (stateLock) {
            return state;
        }
    }

    @Nullable final LoadedAd getLoadedAd() {
        return this.loadedAdRef.get();
    }
    /**
     * Close the ad. Allowed only in the LOADED or ERROR state. The view is released and the state
     * is changed to CLOSED.
     */
    final void close(int position) {
        // A close from NOT_LOADED, LOADING or CLOSED goes through handleError, which moves the
        // state to ERROR.
        synchronized (stateLock) {
            if (state != FiveAdState.LOADED && state != FiveAdState.ERROR) {
                this.handleError(new AdError(AdErrorCode.INVALID_STATE), position);
                return;
            }
            state = FiveAdState.CLOSED;
        }

        final LoadedAd loadedAd = loadedAdRef.get();
        if (loadedAd == null) {
            this.handleError(
                    new AdError(
                            AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLOSE
                    ),
                    position
            );
            return;
        }
        // Beacons and tracker events are sent before the view is released, while the display mode
        // and position still describe the shown ad.
        sendBeacon(createBeacon(BeaconType.CLOSE, position));
        sendBeaconsFor(BeaconEvent.CLOSE);
        trackEvent(MoatBridge.AdEventType.AD_EVT_STOPPED, position);
        releaseView();

        final AdEvent listener = this.listenerRef.get();
        if (listener != null) {
            listener.onAdClose();
        }

        // Stopping the tracker runs on the main thread through the bridge helper.
        if (isTrackingStarted()) {
            MoatBridge.runOnMainThread("stop tracking", new MoatBridge.ThrowingAction() {
                @Override
                public final void run() throws WrappedException {
                    measurer.stopTracking();
                }
            });
        }

        // The loaded ad is told last, after the listener has been notified.
        loadedAd.onClosed();
    }

    /**
     * Send questionnaire beacon
     */
    final void sendQuestionnaire(int position, int choice) {
        if (loadedAdRef.get() == null) {
            this.handleError(
                    new AdError(
                            AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_ANSWER
                    ),
                    position
            );
            return;
        }
        Map<String, String> map = new HashMap<>();
        // The "ch" parameter carries the choice index given by the HTML callback.
        map.put("ch", String.valueOf(choice));

        Beacon beacon = createBeacon(BeaconType.QUESTIONNAIRE, position);
        beacon.params = map;
        sendBeacon(beacon);
    }

    // Called when volume changes
    @Override
    public final void onVolumeUpdate(long elapsed, double volume) {
        // Example: volumes 0.4, 0.9 and then 0.2 leave maxVolume at 0.9, and later beacons report
        // 0.9.
        maxVolume = Math.max(
                maxVolume,
                volume
        );
        // The timer also receives each volume with its elapsed time.
        timeTracker.updateVolume(elapsed, volume);
    }

    final void setListener(AdEvent listener) {
        this.listenerRef.set(listener);
    }

    /**
     * Called from click action of CustomLayoutView and open the argument url.
     *
     * @param url Url to open
     */
    final void openUrl(String url) {
        final BaseAdView adView = adViewRef.get();
        // An attached view is required, both for the position in the beacon and as the condition
        // for opening anything.
        if (adView == null) {
            return;
        }
        final int currentPosition = adView.getCurrentPosition();

        Map<String, String> map = new HashMap<>();
        // The "to" parameter records the opened URL. The beacon is sent before the activity is
        // started, and the URL always opens in an external activity, never the internal browser.
        map.put("to", url);

        Beacon beacon = createBeacon(BeaconType.OPEN_URL, currentPosition);
        beacon.params = map;
        sendBeacon(beacon);

        final Uri uri = Uri.parse(url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityIntent(intent);
    }

    /**
     * Store the sound setting as ENABLED or DISABLED and apply it.
     */
    final void setSoundEnabled(boolean enabled) {
        // The stored options are updated under stateLock; the sound is applied to the view and
        // tracker outside it.
        synchronized (stateLock) {
            AdOptions options = adStore.getAdOptions();
            if (options == null) {
                options = new AdOptions();
            }
            options.soundEnabled = enabled ? Ad.SoundSetting.ENABLED : Ad.SoundSetting.DISABLED;
            adStore.setAdOptions(options);
        }
        this.applySound(enabled);
    }

    /**
     * Load the ad.
     *
     * @param laa	true to check the ad first, false to load it directly
     * @param loadListener	listener to set up ad load callback
     */
    final void load(final boolean laa, final AdLoadListener loadListener) {
        System.currentTimeMillis();

        // The callback is created before beginLoad, but it is handed to the store only if the
        // state change succeeds.
        AdLoadCallback callback = new AdLoadCallback() {
            @Override
            /**
             * Set state to ERROR.
             *
             * @param e error
             */
            public final void onError(AdErrorCode e) {
                // Load errors are reported at position 0.
                handleError(new AdError(e), 0);
            }

            @Override
            public final void onLoaded(@NonNull LoadedAd loadedAd) {
                // The ad is published first, so beacon callbacks and createBeacon see it from here
                // on.
                loadedAdRef.set(loadedAd);
                List<BeaconBinding> bindings = new ArrayList<>();
                // The impression binding requires the LOADED state when it fires; an impression in
                // any other state becomes an INVALID_STATE error.
                bindings.add(new BeaconBinding(logger, loadedAd.ad.impression.beacon, new BeaconBinding.BeaconCallback() {
                    @Override
                    public final void onBeacon(long elapsed, @NonNull AdBeacon beaconAd) {
                        synchronized (stateLock) {
                            if (state != FiveAdState.LOADED) {
                                handleError(new AdError(AdErrorCode.INVALID_STATE), 0);
                                return;
                            }
                        }
                        final LoadedAd current = loadedAdRef.get();
                        if (current == null) {
                            handleError(
                                    new AdError(
                                            AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_IMPRESSION
                                    ),
                                    0
                            );
                            return;
                        }
                        // The impression time is recorded on the loaded ad before the impression
                        // beacon is sent.
                        current.setImpressionTime(System.currentTimeMillis());
                        Beacon beacon = createBeacon(BeaconType.IMPRESSION, elapsed);
                        beacon.adBeacon = current.ad.impression.beacon;
                        sendBeacon(beacon);
                        sendBeaconsFor(BeaconEvent.IMPRESSION);
                        // The two calls are exclusive: an UNTIL_IMPRESSION ad is removed, not also
                        // locked by lockAd here, whatever its auto-close mode.
                        if (current.ad.timingMode == TimingMode.UNTIL_IMPRESSION) {
                            adStore.removeAds(Collections.singleton(current.ad.adId));
                        } else if (current.ad.autoCloseMode == AutoCloseMode.START) {
                            adStore.lockAd(current.ad.adId);
                        }
                        beaconReporter.startSync();
                        // onAdImpression is raised here only for IMAGE creatives.
                        if (current.ad.creativeType == CreativeType.IMAGE) {
                            AdEvent eventListener = listenerRef.get();
                            if (eventListener != null) {
                                eventListener.onAdImpression();
                            }
                        }
                    }
                }, loadedAd.ad.adId));
                bindings.add(new BeaconBinding(logger, loadedAd.ad.viewableImpression.beacon, new BeaconBinding.BeaconCallback() {
                    @Override
                    public final void onBeacon(long elapsed, @NonNull AdBeacon beaconAd) {
                        final LoadedAd current = loadedAdRef.get();
                        if (current == null) {
                            handleError(
                                    new AdError(
                                            AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEWABLE_IMPRESSION
                                    ),
                                    (int) elapsed
                            );
                            return;
                        }
                        Beacon beacon = createBeacon(BeaconType.VIMP, elapsed);
                        beacon.adBeacon = current.ad.viewableImpression.beacon;
                        sendBeacon(beacon);
                        sendBeaconsFor(BeaconEvent.VIEWABLE_IMPRESSION);
                        beaconReporter.startSync();
                    }
                }, loadedAd.ad.adId));
                bindings.addAll(createPlayTimeBindings(loadedAd));
                // The timer holds the impression, viewable impression and play-time bindings, in
                // that order.
                timeTracker = new BeaconTimer(bindings);

                // The load listener is notified before the URL beacons are copied and before the
                // state becomes LOADED.
                loadListener.onAdLoaded(loadedAd);
                // URL beacons are appended here once; with only one load allowed, the list is
                // filled at most once.
                if (loadedAd.ad.urlBeacons != null) {
                    urlBeacons.addAll(loadedAd.ad.urlBeacons);
                }

                // State transition
                synchronized (stateLock) {
                    // If the state is no longer LOADING, for example after an error during
                    // loading, the load beacon and onAdLoad are skipped.
                    if (state != FiveAdState.LOADING) {
                        handleError(new AdError(AdErrorCode.INVALID_STATE), 0);
                        return;
                    }
                    state = FiveAdState.LOADED;
                }

                // Load beacon
                Map<String, String> map = new HashMap<>();

                // Mark LAA load beacon
                if (laa) {
                    // The load beacon marks a checked (laa) load with "laa"="1"; a direct load
                    // sends an empty map.
                    map.put("laa", "1");
                }

                Beacon beacon = createBeacon(BeaconType.LOAD, 0);
                beacon.params = map;

                // Send it out for the load beacon
                sendBeacon(beacon);

                // Send load beacon URLs
                sendBeaconsFor(
                        BeaconEvent.LOADED
                );

                // Notify caller of the successful load
                AdEvent listener = listenerRef.get();
                if (listener != null) {
                    listener.onAdLoad();
                }
            }
        };

        // When the state check fails, the request is never made and the callback goes unused.
        if (!beginLoad()) {
            return;
        }

        // In case of LAA, check the ad first; otherwise just begin load.
        if (laa) {
            // The two branches call different store methods with the same callback; only the
            // checking branch also receives the AdLoader.
            adStore.checkAd(beaconReporter, adRequestInfo, callback);
        } else {
            adStore.loadAd(adRequestInfo, callback);
        }
    }

    /**
     * NOT_LOADED is returned until the load callback has stored an ad.
     */
    @NonNull final CreativeType getCreativeType() {
        final LoadedAd loadedAd = this.getLoadedAd();
        if (loadedAd != null) {
            return loadedAd.ad.creativeType;
        }
        return CreativeType.NOT_LOADED;
    }

    /**
     * Called when playback is paused. Sends the pause beacon.
     */
    @Override
    public final void onPause(final int currentPosition) {
        // The timer pauses before the loaded ad is checked.
        timeTracker.pause();
        if (loadedAdRef.get() == null) {
            this.handleError(
                    new AdError(
                            AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_PAUSE
                    ),
                    currentPosition
            );
            return;
        }
        sendBeacon(createBeacon(BeaconType.PAUSE, currentPosition));
        // PAUSE is in everyTimeBeaconEvents, so its URLs go out on each pause.
        sendBeaconsFor(BeaconEvent.PAUSE);
        trackEvent(MoatBridge.AdEventType.AD_EVT_PAUSED, currentPosition);

        AdEvent listener = listenerRef.get();
        if (listener != null) {
            listener.onAdPause();
        }
    }

    /**
     * Apply the given sound state on the in-view player
     *
     * @param enable	requested state of the sound attribute
     */
    final void applySound(boolean enable) {
        final BaseAdView adView = adViewRef.get();
        // The flag is updated first, so beacons created from now on record the new sound state
        // even without a view.
        soundEnabled.set(enable);
        if (adView != null) {
            adView.setSoundEnabled(enable);
        }
        // With a tracker running, the volume is reported as full or muted on the main thread.
        if (this.isTrackingStarted()) {
            final Double volume;
            if (enable) {
                volume = MoatBridge.AdEvent.VOLUME_FULL;
            } else {
                volume = MoatBridge.AdEvent.VOLUME_MUTED;
            }
            MoatBridge.runOnMainThread("sound toggle to: " + volume,
                new MoatBridge.ThrowingAction() {
                    @Override
                    public final void run() throws WrappedException {
                        measurer.setPlayerVolume(volume);
                    }
                }
            );
        }
    }

    @Override
    public final void onResume(int currentPosition) {
        if (loadedAdRef.get() == null) {
            this.handleError(
                    new AdError(
                            AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_RESUME
                    ),
                    currentPosition
            );
            return;
        }
        // RESUME URLs are sent on every resume, like PAUSE.
        sendBeacon(createBeacon(BeaconType.RESUME, currentPosition));
        sendBeaconsFor(BeaconEvent.RESUME);
        trackEvent(MoatBridge.AdEventType.AD_EVT_PLAYING, currentPosition);

        AdEvent listener = listenerRef.get();
        if (listener != null) {
            listener.onAdResume();
        }
    }

    /**
     * Pauses or resumes the ad view (BaseAdView.togglePause); called on the user's play/pause tap.
     */
    final void togglePause() {
        // Without an attached view, the toggle is ignored.
        final BaseAdView adView = adViewRef.get();
        if (adView != null) {
            adView.togglePause();
        }
    }

    final void closeCurrentAd() {
        final BaseAdView adView = adViewRef.get();
        // Closes at the view's current position, or at 0 when no view is attached.
        close(adView != null ? adView.getCurrentPosition() : 0);
    }

    /**
     * This happens when there is no data in the video buffer during playback.
     */
    @Override
    public final void onStalled(int position) {
        // The timer stops counting while the buffer is empty; without a loaded ad, no beacon or
        // listener call follows, and no error is raised.
        timeTracker.pause();
        LoadedAd loadedAd = getLoadedAd(); // can be null
        if (loadedAd != null) {
            sendBeacon(createBeacon(BeaconType.STALLED, position));
            AdEvent listener = listenerRef.get();
            if (listener != null) {
                listener.onAdStall();
            }
        }
    }

    /**
     * This happens when data is finally filled in the video buffer after stalled state.
     */
    @Override
    public final void onRecovered(int position) {
        LoadedAd loadedAd = getLoadedAd(); // can be null
        // This method does not touch the timer; it only reports the recovery when an ad is loaded.
        if (loadedAd != null) {
            sendBeacon(createBeacon(BeaconType.RECOVERED, position));
            AdEvent listener = listenerRef.get();
            if (listener != null) {
                listener.onAdRecover();
            }
        }
    }

    /**
     * Request to enter full screen mode. Directly enter in full screen mode.
     */
    final void enterFullScreen(final int currentPosition) {
        // Ignored while the dialog exists; this path does not check the state, unlike
        // tryEnterFullScreen.
        if (fullScreenAd == null) {
            startFullScreen(currentPosition);
        }
    }

    final String getTitle() {
        final LoadedAd loadedAd = loadedAdRef.get();
        // Null before load.
        return loadedAd == null ? null : loadedAd.ad.title;
    }

    /*
     * Exit full-screen mode and reattach the ad view
     */
    final void exitFullScreen(final int currentPosition) {
        final BaseAdView adView = adViewRef.get();
        if (loadedAdRef.get() == null || adView == null) {
            return;
        }
        // The view is reattached through a post to the main thread, which runs attachAdView and so
        // prepares the view again.
        mainHandler.post(new SafeRunnable() {
            @Override
            final void execute() {
                attachAdView(adView);
            }
        });
        // fullScreenAd is cleared before the beacon is created, so the exit beacon records NORMAL
        // display mode.
        fullScreenAd = null;
        sendBeacon(createBeacon(BeaconType.EXIT_FULL_SCREEN, currentPosition));
        trackEvent(MoatBridge.AdEventType.AD_EVT_EXIT_FULLSCREEN, currentPosition);
    }

    /**
     * Seek to the given position
     */
    final void seekTo(int position) {
        final BaseAdView adView = adViewRef.get();
        if (loadedAdRef.get() == null || adView == null) {
            return;
        }
        // The position is read before seeking; for example, at 5000 seeking to 12000 sends a
        // beacon at 5000 with "st" set to "12000".
        final int currentPosition = adView.getCurrentPosition();
        adView.seekTo(position);

        Map<String, String> map = new HashMap<>();
        // "st" for "seek to this position"
        map.put("st", String.valueOf(position));

        Beacon beacon = createBeacon(BeaconType.SEEK, currentPosition);
        beacon.params = map;
        sendBeacon(beacon);
    }

    /**
     * Try enter full screen. When not ready, do nothing
     */
    final boolean tryEnterFullScreen() {
        // True means an ad was loaded, a view was attached and startFullScreen was called;
        // startFullScreen can still return without opening a dialog.
        if (getState() != FiveAdState.LOADED) {
            return false;
        }
        final BaseAdView adView = adViewRef.get();
        if (adView != null) {
            startFullScreen(adView.getCurrentPosition());
            return true;
        }
        return false;
    }

    /**
     * Substitute macros
     *
     * Supported macros:
     * - {{CAMPAIGN_ID}}
     * - {{CREATIVE_ID}}
     * - {{APP_ID}}
     * - {{SLOT_ID}}
     */
    private String substituteMacros(String input) {
        // Text without "{{" is returned unchanged; unsupported macros are left as they are.
        if (!input.contains("{{")) {
            return input;
        }
        final LoadedAd loadedAd = loadedAdRef.get();
        // Example: with slotId "s1", "slot={{SLOT_ID}}" becomes "slot=s1". The ad ids come from
        // the currently loaded ad.
        return input.replace("{{CAMPAIGN_ID}}", Integer.toString(loadedAd.ad.adId.campaignId))
                .replace("{{CREATIVE_ID}}", Integer.toString(loadedAd.ad.adId.creativeId))
                .replace("{{APP_ID}}", AdManager.getInstance().config.settings.appId)
                .replace("{{SLOT_ID}}", slotId);
    }
}
