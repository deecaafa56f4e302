/*
 * Loads an ad for one slot through an AdController and connects the loaded ad to a
 * CustomLayoutView. loadAd starts the load with this object as the listener. onAdLoaded finds the
 * slot's asset set and reports CUSTOM_LAYOUT_CONTROLLER_NO_CONFIG if it has no custom layout.
 * Otherwise it creates a BaseAdView, sets up the layout view with HTML and area-click handlers,
 * applies the layout template, and then attaches the ad view to the controller. scaleToLayout
 * turns a width into the matching height once an ad is loaded.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutAction;
import com.elvovia.ad.internal.cache.AdCache;
import com.elvovia.ad.internal.cache.AssetCache;
import com.elvovia.ad.internal.http.movcache.MovCache;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.util.Clock;

class CustomLayoutAdController implements AdLoadListener {

    private static final String className = "com.elvovia.ad.s";

    private static final FiveAdFormat format = FiveAdFormat.CUSTOM_LAYOUT;

    // Height that corresponds to the given width in the loaded layout's aspect ratio.
    final int scaleToLayout(int px) {
        CustomLayout layout = this.customLayoutView.layout;
        if (this.adController.getState() == FiveAdState.LOADED && layout != null) {
            // Multiplication runs before division: a 320x50 layout and px 640 give 640 * 50 / 320
            // = 100.
            return px * layout.height / layout.width;
        }
        // Before loading finishes, or when no layout is set, the height is 0.
        return 0;
    }

    private final Context context;

    private final MovCache movCache;

    private final AdCache cacheManager;

    private final CacheEntryReleaser releaser;

    private final Clock clock;

    private final boolean enabled;

    private final AssetCache imageCache;

    private final AdDataStore adDataStore;

    private final MediaConfig mediaConfig;

    final CustomLayoutView customLayoutView;

    final AdController adController;

    CustomLayoutAdController(Context context, String slotId, CustomLayoutView customLayoutView,
            AdConfig config) {
        this.context = context;
        this.customLayoutView = customLayoutView;

        this.movCache = config.movCache;
        this.releaser = config.cacheEntryReleaser;
        this.cacheManager = config.adCache;
        this.clock = config.clock;
        this.adDataStore = config.adDataStore;
        this.imageCache = config.assetCache;

        // This anonymous subclass keeps the base view-through handling and then lays out the
        // custom elements again at the content's current position.
        this.adController = new AdController(context, config.logger, slotId, format, customLayoutView,
                config.adStore, config, config.adLoader, config.assetCache, config.useInternalBrowser) {
            @Override
            public final void onViewThrough(int duration) {
                super.onViewThrough(duration);
                CustomLayoutView view = CustomLayoutAdController.this.customLayoutView;
                // The content view may not exist yet, and then the re-layout is skipped.
                if (view.contentView != null) {
                    view.layoutElements(view.contentView.getCurrentPosition(), view.getWidth(), view.getHeight());
                }
            }
        };
        // The media config is read once here and passed to every ad view this controller creates.
        this.mediaConfig = config.adStore.getMediaConfig();
        this.enabled = true;
    }

    final void loadAd(boolean checkAdFirst) {
        this.adController.load(checkAdFirst, this);
    }

    @Override
    public final void onAdLoaded(@NonNull LoadedAd loadedAd) {
        // The asset set is chosen by slot id. If it or its custom layout is missing, an error is
        // reported at position 0 and no view is attached.
        Ad.AdAssetSet assetSet = Ad.findAssetSet(loadedAd.ad, this.adController.slotId);
        if (null == assetSet || null == assetSet.customLayout) {
            this.adController.handleError(
                    new AdError(AdErrorCode.CUSTOM_LAYOUT_CONTROLLER_NO_CONFIG), 0);
            return;
        }
        final BaseAdView adView = BaseAdView.create(this.context, this.releaser, this.cacheManager,
                loadedAd, this.movCache, this.adController, this.adDataStore, this.imageCache,
                this.mediaConfig, this.enabled);
        // The WebView callback exists only when the layout has an HTML component; otherwise setup
        // receives null.
        HtmlAdPresenter.WebViewCallback callback =
                HtmlAdDetector.hasHtmlComponent(assetSet.customLayout)
                        ? new HtmlAdPresenter.WebViewCallback() {
                            @Override
                            public final void onInstallClick() {
                                adController.handleClick();
                            }

                            @Override
                            public final void onChoiceSelected(int index) {
                                // The chosen questionnaire index is sent together with the ad
                                // view's playback position at the moment of the choice.
                                adController.sendQuestionnaire(adView.getCurrentPosition(), index);
                            }

                            @Override
                            public final void onError(Throwable throwable) {
                                adController.handleError(new AdError(
                                                AdErrorCode.CUSTOM_LAYOUT_CONTROLLER_HTML_ERROR,
                                                null, throwable),
                                        adView.getCurrentPosition());
                            }

                            @Override
                            public final void onBackClick() {
                                adController.closeCurrentAd();
                            }
                        }
                        : null;
        CustomLayoutView.AreaClickListener areaClickListener =
                new CustomLayoutView.AreaClickListener() {
                    @Override
                    public final void onAreaClick(CustomLayoutAction action, int position) {
                        // Each area action goes to the controller or the ad view; NONE does
                        // nothing.
                        switch (action.type) {
                            case NONE:
                                break;
                            case REDIRECT:
                                adController.handleClick();
                                break;
                            case REPLAY:
                                adController.restart();
                                break;
                            case CLOSE:
                                adController.close(position);
                                break;
                            case OPEN_URL:
                                // An OPEN_URL action without a URL is ignored.
                                if (null == action.url) {
                                    return;
                                }
                                adController.openUrl(action.url);
                                break;
                            case PAUSE_RESUME:
                                adView.togglePause();
                                break;
                            case TOGGLE_SOUND:
                                // Sound is toggled by writing the opposite of the controller's
                                // current sound flag.
                                adController.setSoundEnabled(!adController.soundEnabled.get());
                                break;
                            case PLAY_IN_FULLSCREEN:
                                adController.enterFullScreen(position);
                        }
                    }
                };
        // The layout view gets its ad view and handlers, then its template, and only after that is
        // the ad view attached to the controller.
        this.customLayoutView.setup(adView, loadedAd, callback, areaClickListener, null);
        this.customLayoutView.setLayoutTemplate(assetSet.customLayout);
        this.adController.attachAdView(adView);
    }
}
