/*
 * Renders an HTML creative in a WebView. buildHtml fills the format config's HTML template with
 * cached file paths and fixed action URLs. setupWebView loads that page and turns navigations to
 * those action URLs into WebViewCallback calls. start() scales, centers and attaches the WebView
 * along with its corner buttons. The callbacks supplied in prepare() forward install clicks, back
 * clicks, choices and errors to the FiveAdController, together with the ad view's current
 * position. The WebView and button views are the mutable state shared by prepare(), start() and
 * destroy().
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.ad.Ad.AdAssetSet;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.cache.AdCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows an HTML creative in a WebView sized from the format config, plus the corner buttons. The
 * WebView is built in prepare() and attached in start(), so prepare() has to run first.
 */
class HtmlAdPresenter implements AdContainer {

    private static final String TAG = "com.elvovia.ad.ai";

    /**
     * Used to create the WebView in prepare() and the button views in start().
     */
    private final Context context;
    private final AdCache resourceCache;
    /**
     * Supplies the ad's size, image resource and format, which drive the scaling and the button
     * placement in start().
     */
    private final LoadedAd adSource;
    /**
     * scaledSize and offset describe the displayed ad area, and screenSize describes the screen;
     * start() converts creative units into pixels with these values.
     */
    private final FormatLayout layoutMetrics;
    private final BaseAdView adView;
    private final FrameLayout parentLayout;
    private final FrameLayout rootLayout;
    /**
     * Receives every user action from the page and the buttons: clicks, close, errors and
     * questionnaire beacons.
     */
    private final FiveAdController adEventDispatcher;
    private final FormatConfig formatConfig;

    // created in prepare()
    @Nullable
    private WebView webView;

    /**
     * Created by start() and attached only when its button is shown; destroy() detaches it.
     */
    @Nullable
    private View topRightView;

    /**
     * onChoiceSelected detaches this view and sets the field to null, so a later destroy() has
     * nothing left to remove.
     */
    @Nullable
    private View topLeftView;

    /**
     * Bottom-right button container; it is also what getContainerView() returns, so it stays null
     * until start() runs.
     */
    @Nullable
    private FrameLayout bottomRightView;

    /**
     * Only stores collaborators. The application layout becomes parentLayout, which later receives
     * the WebView. rootLayout receives the buttons that are not placed on the WebView.
     */
    HtmlAdPresenter(final Context context, final AdCache resourceCache, final LoadedAd adSource,
                    final FormatLayout layoutMetrics, final BaseAdView adView,
                    final FrameLayout applicationLayout,
                    final FrameLayout rootLayout, final FiveAdController adEventDispatcher,
                    final FormatConfig formatConfig) {
        this.context = context;
        this.resourceCache = resourceCache;
        this.adSource = adSource;
        this.layoutMetrics = layoutMetrics;
        this.adView = adView;
        this.parentLayout = applicationLayout;
        this.rootLayout = rootLayout;
        this.adEventDispatcher = adEventDispatcher;
        this.formatConfig = formatConfig;
    }

    /** Build the actual HTML contents from the HTML passed in. Resources available in the local
     * cache are expanded to `file://...` URIs, and the macro placeholders are replaced by the
     * action URLs handled in setupWebView.
     */
    private static String buildHtml(
            final AdCache resourceCache, final FormatConfig formatConfig,
            @Nullable final AdResource imageResource) {
        // The viewport is set to the creative width, e.g. 300 gives width=300px, so the page lays
        // out at creative size and the view then fits it.
        String viewport = String.format("<meta name='viewport' content='width=%dpx' />", formatConfig.width);
        String body = "<body style='margin:0;padding:0'>%s</body>";
        String xhtml = formatConfig.html;
        // An image that is not in the cache yields null here, and the image placeholder then stays
        // in the page unchanged.
        String localPath = resourceCache.getFilePath(imageResource);
        if (localPath != null) {
            xhtml = xhtml.replace("{{image}}", "file://".concat(localPath));
        }
        // These action URLs must match exactly the ones shouldOverrideUrlLoading compares against;
        // changing one side without the other makes the link load as a normal page.
        xhtml = xhtml.replace("{{install-url}}", "https://ad-actions.example/click");
        xhtml = xhtml.replace("{{back-url}}", "https://ad-actions.example/closeDeprecated");
        xhtml = xhtml.replace("{{replay-url}}", "https://ad-actions.example/replay");
        // Keeps the digits of each choice placeholder: {{choice2-url}} becomes the choice URL
        // ending in 2, which the WebViewClient later parses back to 2.
        xhtml = xhtml.replaceAll(
                "\\{\\{choice([0-9]+)-url\\}\\}", "https://ad-actions.example/choice$1");
        // Each named resource is looked up on its own, and only a cached one replaces its
        // {{resource:name}} placeholder.
        if (formatConfig.resources != null) {
            for (AdResource r : formatConfig.resources) {
                localPath = resourceCache.getFilePath(r);
                if (localPath != null) {
                    xhtml = xhtml.replace(
                            "{{resource:" + r.name + "}}",
                            "file://".concat(localPath));
                }
            }
        }
        String meta = "<meta charset='utf-8' />";
        String html = "<html><head>" + meta + viewport + "</head>" + body + "</html>";
        // The filled template is passed as a format argument into the body's single %s, so percent
        // signs inside the creative are not read as format codes.
        return String.format(html, xhtml);
    }

    /**
     * Actions raised by the page's action links. setupWebView calls them from its WebViewClient,
     * and prepare() supplies the implementation.
     */
    interface WebViewCallback {
        void onInstallClick();
        void onChoiceSelected(int choice);
        void onError(final Throwable t);
        void onBackClick();
    }

    /** Setup properties of our WebView. */
    static void setupWebView(
            final WebView webView,
            final AdCache resourceCache, final FormatConfig formatConfig,
            @Nullable final AdResource imageResource,
            final WebViewCallback callback) {
        String data = buildHtml(resourceCache, formatConfig, imageResource);

        WebSettings settings = webView.getSettings();
        // JavaScript is enabled and zoom is disabled. Wide viewport together with overview mode
        // makes the page honour the viewport width from buildHtml and fit it to the view's size.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        webView.setBackgroundColor(Color.WHITE);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollbarOverlay(true);
        // Stays hidden until start() makes it visible.
        webView.setVisibility(View.GONE);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Returning true consumes long presses, so the WebView's default long-press handling never
        // runs.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public final boolean onLongClick(View view) {
                return true; // intercepted.
            }
        });

        // Returning true keeps the WebView from loading the URL. Only URLs that match no action
        // return false and load normally.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.equals("https://ad-actions.example/click")) {
                        callback.onInstallClick();
                        return true;
                    }
                    if (url.equals("https://ad-actions.example/closeDeprecated")) {
                        callback.onBackClick();
                        return true;
                    }
                    // The replay link has no callback; it is consumed so the page stays.
                    if (url.equals("https://ad-actions.example/replay")) {
                        return true;
                    }
                    // The choice number is the URL suffix, e.g. a suffix of 3 gives 3. A
                    // non-numeric suffix reports the parse error through onError and then still
                    // calls onChoiceSelected with -1.
                    if (url.startsWith("https://ad-actions.example/choice")) {
                        int ch = -1;
                        try {
                            ch = Integer.parseInt(url.replace("https://ad-actions.example/choice", ""));
                        } catch (Throwable t) {
                            callback.onError(t);
                        }
                        callback.onChoiceSelected(ch);
                        return true;
                    }
                    return false;
                } catch (Throwable t) {
                    Logger.reportError(t);
                    return true;
                }
            }
        });
        // The document declares its charset as utf-8.
        webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
    }

    /**
     * The buttons are added before the WebView is attached to parentLayout, and the fade-in starts
     * only after that attachment.
     */
    @Override
    public final void start() {
        // With no WebView yet, because prepare() has not run, start() shows nothing and adds no
        // buttons.
        if (this.webView == null) {
            return;
        }
        // Scale the creative size to the ad display area; the WebView is centered.
        int webViewWidth = this.formatConfig.width * this.layoutMetrics.scaledSize.width /
                this.adSource.ad.adSize.width;
        // Each dimension maps creative units onto the scaled display size using integer division;
        // e.g. width 300, scaled width 600 and ad width 320 give 300*600/320 = 562.
        int webViewHeight = this.formatConfig.height * this.layoutMetrics.scaledSize.height /
                this.adSource.ad.adSize.height;
        FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams(webViewWidth, webViewHeight);
        wp.gravity = Gravity.CENTER;
        // Reverses the GONE that setupWebView set.
        this.webView.setVisibility(View.VISIBLE);

        // This value may be null; in that case only interstitial formats get a button, the
        // top-right one, at the default size.
        AdAssetSet.CloseButtonConfig closeButtonConfig =
                FormatLayout.getCloseButtonConfig(this.adSource.format,
                        this.adEventDispatcher.getLayoutConfig());

        // Buttons are placed on the WebView itself for non-landscape ads in portrait interstitials.
        boolean needsExtraLayout = false;
        // A portrait-shaped or square ad in a portrait interstitial gets its buttons inside the
        // WebView, sized against the WebView. Every other case puts them on rootLayout, sized
        // against the screen.
        if (this.adSource.format == FiveAdFormat.INTERSTITIAL_PORTRAIT) {
            if (this.adSource.ad.adSize.width <= this.adSource.ad.adSize.height) {
                needsExtraLayout = true;
            }
        }

        // All three button views are created on each call, including any that are never added.
        this.topRightView = ViewUtils.createTopRightView(
                this.context, this.adView, this.adEventDispatcher);
        this.topLeftView = ViewUtils.createTopLeftView(
                this.context, this.adView, this.adEventDispatcher);
        this.bottomRightView = ViewUtils.createBottomRightView(this.context, this.adEventDispatcher);

        boolean forInterstitial =
                this.adSource.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE ||
                        this.adSource.format == FiveAdFormat.INTERSTITIAL_PORTRAIT;

        // A button is shown only when its visibility is AFTER_VIEW_THROUGH or ALL_TIME; any other
        // visibility, or a null config, leaves it out.
        boolean shouldShowTopRight =
                closeButtonConfig != null &&
                        (closeButtonConfig.topRightVisibility ==
                                AdAssetSet.ButtonVisibility.AFTER_VIEW_THROUGH ||
                                closeButtonConfig.topRightVisibility ==
                                        AdAssetSet.ButtonVisibility.ALL_TIME);
        boolean shouldShowTopLeft =
                closeButtonConfig != null &&
                        (closeButtonConfig.topLeftVisibility ==
                                AdAssetSet.ButtonVisibility.AFTER_VIEW_THROUGH ||
                                closeButtonConfig.topLeftVisibility ==
                                        AdAssetSet.ButtonVisibility.ALL_TIME);
        boolean shouldShowBottomRight =
                closeButtonConfig != null &&
                        (closeButtonConfig.bottomRightVisibility ==
                                AdAssetSet.ButtonVisibility.AFTER_VIEW_THROUGH ||
                                closeButtonConfig.bottomRightVisibility ==
                                        AdAssetSet.ButtonVisibility.ALL_TIME);

        // The size is a fraction of the screen width and defaults to 0.09375; e.g. a 1080 px wide
        // screen gives (int) 101.25 = 101.
        if (forInterstitial || shouldShowTopRight) {
            // always shown for interstitial formats, otherwise only when configured.
            int buttonRadius = (int) (this.layoutMetrics.screenSize.width *
                    (
                            closeButtonConfig != null ? closeButtonConfig.topRightSize : 0.09375
                    ));
            if (needsExtraLayout) {
                this.webView.addView(this.topRightView, ViewUtils.createButtonLayoutParams(
                        AdAssetSet.ButtonPosition.TOP_RIGHT, buttonRadius,
                        webViewWidth, webViewHeight));
            } else {
                this.rootLayout.addView(this.topRightView, ViewUtils.createButtonLayoutParams(
                        AdAssetSet.ButtonPosition.TOP_RIGHT, buttonRadius,
                        0,
                        this.layoutMetrics.screenSize.width,
                        this.layoutMetrics.screenSize.height));
            }
        }
        // closeButtonConfig is non-null here, because shouldShowTopLeft requires it.
        if (shouldShowTopLeft) {
            int buttonRadius = (int) (this.layoutMetrics.screenSize.width *
                    closeButtonConfig.topLeftSize);
            if (needsExtraLayout) {
                this.webView.addView(this.topLeftView, ViewUtils.createButtonLayoutParams(
                        AdAssetSet.ButtonPosition.TOP_LEFT, buttonRadius,
                        webViewWidth, webViewHeight));
            } else {
                this.rootLayout.addView(this.topLeftView, ViewUtils.createButtonLayoutParams(
                        AdAssetSet.ButtonPosition.TOP_LEFT, buttonRadius,
                        0,
                        this.layoutMetrics.screenSize.width,
                        this.layoutMetrics.screenSize.height));
            }
        }
        if (shouldShowBottomRight) {
            int buttonRadius = (int) (this.layoutMetrics.screenSize.width *
                    closeButtonConfig.bottomRightSize);
            if (needsExtraLayout) {
                this.webView.addView(this.bottomRightView, ViewUtils.createButtonLayoutParams(
                        AdAssetSet.ButtonPosition.BOTTOM_RIGHT, buttonRadius,
                        webViewWidth, webViewHeight));
            } else {
                // Off the WebView, the bottom-right button is placed against the end of the scaled
                // ad area, offset plus scaled size, instead of the screen size.
                this.rootLayout.addView(this.bottomRightView, ViewUtils.createButtonLayoutParams(
                        AdAssetSet.ButtonPosition.BOTTOM_RIGHT, buttonRadius,
                        0,
                        this.layoutMetrics.offset.width +
                                this.layoutMetrics.scaledSize.width,
                        this.layoutMetrics.offset.height +
                                this.layoutMetrics.scaledSize.height));
            }
        }

        // Attached last, centered in parentLayout at the scaled size.
        this.parentLayout.addView(this.webView, wp);
        this.webView.startAnimation(ViewUtils.createFadeInAnimation());
    }

    /**
     * This must run before start(). The callbacks read topLeftView, adView and adEventDispatcher
     * when the page fires them, not when they are created.
     */
    @Override
    public final void prepare() {
        // The WebView is created here and attached in start().
        this.webView = new WebView(this.context);
        setupWebView(this.webView,
                this.resourceCache, this.formatConfig, this.adSource.ad.imageResource,
                new WebViewCallback() {
                    @Override public final void onChoiceSelected(int choice) {
                        // A choice detaches the top-left button first, even when the loaded ad
                        // turns out to be missing.
                        ViewUtils.removeFromParent(topLeftView);
                        topLeftView = null; // already removed
                        FiveAdController controller = adEventDispatcher;
                        int position = adView.getCurrentPosition();
                        // With no loaded ad there is nothing to build a beacon from, so an error
                        // is reported at the current position instead.
                        if (controller.loadedAd.get() == null) {
                            controller.handleError(
                                    new AdError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_ANSWER),
                                    position);
                            return;
                        }
                        // The choice is sent as the ch parameter of a QUESTIONNAIRE beacon, e.g.
                        // ch=2 for choice 2.
                        Map<String, String> params = new HashMap<>();
                        params.put("ch", String.valueOf(choice));
                        Beacon beacon = controller.createBeacon(BeaconType.QUESTIONNAIRE, position);
                        beacon.params = params;
                        controller.sendBeacon(beacon);
                    }
                    // The install link counts as an ad click at the ad view's current position.
                    @Override public final void onInstallClick() {
                        adEventDispatcher.onClick(adView.getCurrentPosition());
                    }
                    // The throwable is wrapped in an HTML_CONTENT_ERROR and reported at the
                    // current position.
                    @Override public final void onError(Throwable t) {
                        adEventDispatcher.handleError(
                                new AdError(AdErrorCode.HTML_CONTENT_ERROR, null, t),
                                adView.getCurrentPosition());
                    }
                    // The back link closes the ad at the current position.
                    @Override public final void onBackClick() {
                        adEventDispatcher.close(adView.getCurrentPosition());
                    }
                }
        );
    }
    /**
     * The fields keep their references after the views are detached, and the WebView is destroyed
     * only after it has been removed from its parent.
     */
    @Override
    public final void destroy() {
        // Any of these fields may still be null when start() or prepare() never ran.
        ViewUtils.removeFromParent(this.webView);
        if (this.webView != null) {
            this.webView.destroy();
        }
        ViewUtils.removeFromParent(this.topRightView);
        ViewUtils.removeFromParent(this.topLeftView);
        ViewUtils.removeFromParent(this.bottomRightView);
    }

    /**
     * Returns null until start() has run.
     */
    @Override
    public final FrameLayout getContainerView() {
        return bottomRightView;
    }

}
