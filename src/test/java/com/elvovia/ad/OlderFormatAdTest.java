/*
 * Drives the older ad formats from start to finish. Each test starts an AdServer with a sync
 * answer built by sync(), starts the library through TestSupport, waits until the ad and its files
 * are cached, and then puts an inline, interstitial or bounce view into the activity's root
 * layout. Time moves only when the tests idle Robolectric's main looper through play() and show(),
 * so playback, view-through and beacons follow those calls. A dynamic proxy writes the name of
 * every listener callback into events, and received() searches the server's request log. start()
 * must run before any ad view is made, because it sets server, activity and root.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.elvovia.ad.internal.ad.AdSize;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adserver.AdServer;

/**
 * The older formats (inline, interstitial, bounce) used as an app uses them, against the stand-in
 * ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderFormatAdTest {
    /**
     * The one slot takes all three formats, so a single stored ad serves the inline, interstitial
     * and bounce tests alike.
     */
    private static final String FORMATS = "['W320_H180','INTERSTITIAL_PORTRAIT','BOUNCE']";

    /** A 320x180 ad for slot-1 whose format parts (w320h180, portrait, bounce) are all `part`. */
    static String sync(String creativeType, String part) {
        // The JSON is written with single quotes, and every one becomes a double quote at the end,
        // so a part cannot hold a literal apostrophe. The HTML test writes \' in its text, which
        // ends up as an escaped quote inside a JSON string. The movie lasts 1000 ms, which matches
        // the media info registered in start() and the pos=1000 expected in the questionnaire
        // beacon.
        return ("{'mediaConfig':{'slots':[{'slotId':'slot-1','formats':" + FORMATS + ",'useAdCheck':false}]},"
                + "'ads':[{'adId':{'campaignId':3,'creativeId':1},'creativeType':'" + creativeType + "',"
                + "'adSize':{'type':'W320_H180','width':320,'height':180},"
                + "'movieResource':{'name':'m3.mp4','url':'{{server}}/files/m3.mp4'},"
                + "'imageResource':{'name':'i3.png','url':'{{server}}/files/i3.png'},"
                + "'duration':1000,'title':'Ad','redirectType':'REDIRECT_IN_BROWSER','startTime':4102444800000,"
                + "'maxImpressions':5,'impression':{'beacon':{'thresholdMs':0,'minRatio':0}},"
                + "'viewableImpression':{'beacon':{'thresholdMs':500,'minRatio':0.5}},"
                + "'urlBeacons':[{'event':'CLOSE','url':'{{server}}/t/close'}],"
                + "'renderSlots':[{'slotId':'slot-1','assetId':1}],"
                + "'assetSets':[{'id':1,'w320h180':" + part + ",'portrait':" + part + ",'bounce':" + part + "}]}]}")
                .replace('\'', '"');
    }

    /**
     * Set by start(). They stay null in tests that never call it, such as the layout test, which
     * is why tearDown checks server before stopping it.
     */
    AdServer server;
    Activity activity;
    FrameLayout root;
    final List<String> events = new ArrayList<>();
    /**
     * Any call on the listener, whatever the AdEvent method, appends that method's name here in
     * call order, so tests count callbacks or look them up by name.
     */
    final AdEvent listener = (AdEvent) Proxy.newProxyInstance(AdEvent.class.getClassLoader(),
            new Class<?>[] {AdEvent.class}, (proxy, method, args) -> events.add(method.getName()));

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts server and library, waits until the ad is stored with its files cached. */
    void start(String sync) throws Exception {
        server = TestSupport.startServer(sync, "m3.mp4", "movie", "i3.png", "image");
        final AdManager manager = TestSupport.startLibrary(server, "app-1");
        // The library keeps its downloads in this folder, and the movie's path there is the one
        // the media player is given.
        final File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "elvovia_ad_cache");
        // Robolectric's media player has no media info for a file until it is told. This gives the
        // cached movie a 1000 ms duration, so playback can reach its end and fire view-through.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(cache, "m3.mp4").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Waiting for the ad id and both files means every test begins with a fully cached ad, so
        // showing never waits on a download.
        assertTrue(TestSupport.waitFor(() -> !manager.config.adStore.getAdIds().isEmpty()
                && new File(cache, "m3.mp4").exists() && new File(cache, "i3.png").exists()));
        // The activity's window also gets focus, just as show() gives focus to the dialog's
        // window.
        activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    FiveAdInline showInline() throws Exception {
        final FiveAdInline ad = new FiveAdInline(activity, "slot-1", FiveAdFormat.W320_H180);
        ad.setListener(listener);
        // The slot is 300 px wide with a wrap_content height, so the ad chooses its own height.
        // Child views appearing is the sign that the ad view was built.
        root.addView(ad, new FrameLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        ad.loadAd();
        assertTrue(TestSupport.waitFor(() -> ad.getChildCount() > 0));
        return ad;
    }

    FiveAdInterstitial loadInterstitial() {
        FiveAdInterstitial interstitial = new FiveAdInterstitial(activity, "slot-1", FiveAdFormat.INTERSTITIAL_PORTRAIT);
        interstitial.setListener(listener);
        // Returns without waiting. The first test reads LOADED straight after this call, so with
        // the ad already stored the load completes within loadAd().
        interstitial.loadAd();
        return interstitial;
    }

    /** Shows it, with the window focus the platform gives it, and waits for its close button. */
    static View show(FiveAdInterstitial interstitial) throws Exception {
        interstitial.show();
        // Runs the main-thread work that show() posted before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's window is not focused by itself here, so focus is delivered through the
        // shadow of its decor view's root.
        ShadowViewRootImpl root = Shadow.extract(dialog.getWindow().getDecorView().getViewRootImpl());
        root.callWindowFocusChanged(true);
        final View content = dialog.findViewById(android.R.id.content);
        // Exactly one close button is the sign that the ad is laid out in the dialog. Callers then
        // read button places from this content view.
        assertTrue(TestSupport.waitFor(() -> closeButtons(content).size() == 1));
        return content;
    }

    /** Lets ms pass on the main looper's clock. */
    static void play(int ms) throws Exception {
        // Steps in 100 ms slices so that work due at each point runs in order. A count that is not
        // a multiple of 100 rounds up: play(150) moves the clock 200 ms.
        for (int t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The close buttons under the view. */
    static List<View> closeButtons(View view) {
        ArrayList<View> found = new ArrayList<>();
        // Matches any view whose text contains "Close", ignoring case. ViewGroup searches only its
        // visible children, so a hidden button drops out of the list just as a removed one would.
        view.findViewsWithText(found, "Close", View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /** The close buttons under the view, as "left margin/size". */
    static String closeButtonPlaces(View view) {
        List<String> places = new ArrayList<>();
        for (View button : closeButtons(view)) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
            // The left margin plus the width shows where a button sits across the ad. For example,
            // 270/30 is a 30 px button against the right edge of a 300 px ad.
            places.add(lp.leftMargin + "/" + lp.width);
        }
        return places.toString();
    }

    /** Whether the server gets a request holding all the parts. */
    boolean received(final String... parts) throws Exception {
        // Polls until a single request line holds every part. Parts spread across different
        // requests do not count.
        return TestSupport.waitFor(() -> {
            for (String line : server.requests()) {
                boolean all = true;
                for (String part : parts) {
                    all &= line.contains(part);
                }
                if (all) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void inlineAndInterstitialShowTheButtonsTheirConfigAsksFor() throws Exception {
        start(sync("MOVIE", "{'closeButtonConfig':{'topRightVisibility':'ALL_TIME','topRightSize':0.1,"
                + "'bottomRightVisibility':'BEFORE_VIEW_THROUGH','bottomRightSize':0.1}}"));
        FiveAdInline inline = showInline();
        // 300 × 180 / 320 = 168.75, which is cut to 168.
        assertEquals(168, inline.getHeight());
        // The ad view, the close button top right and the sound button's frame.
        assertEquals(3, inline.getChildCount());
        // A tenth of 300 px is 30, and 300 − 30 = 270 puts the button at the right edge. Only this
        // one button is found.
        assertEquals("[270/30]", closeButtonPlaces(inline));

        FiveAdInterstitial interstitial = loadInterstitial();
        assertEquals(FiveAdState.LOADED, interstitial.getState());
        View content = show(interstitial);
        // The dialog is 320 px wide: a tenth is 32, placed at 320 − 32 = 288.
        assertEquals("[288/32]", closeButtonPlaces(content));
        play(300);
        // Both the inline ad and the interstitial ad started, so the callback was seen twice.
        assertEquals(events.toString(), 2, Collections.frequency(events, "onAdStart"));
    }

    @Test
    public void inFeedSlotWithAdCheckShowsTheAdTheServerNames() throws Exception {
        // Replaces the slot's third format and its asset key with IN_FEED and turns the ad check
        // on, so loading asks the server which ad to show.
        String sync = sync("MOVIE", "{}").replace("\"BOUNCE\"", "\"IN_FEED\"")
                .replace("\"useAdCheck\":false", "\"useAdCheck\":true").replace("\"bounce\"", "\"inFeed\"");
        start(sync);
        // Cuts the ad object out of the answer: the 7 characters skip "ads":[ and the last two
        // drop the closing ]}. The copy gets campaign 4, so the server names an ad the library
        // does not hold yet.
        String fresh = sync.substring(sync.indexOf("\"ads\":[") + 7, sync.length() - 2).replace("\"campaignId\":3", "\"campaignId\":4");
        TestSupport.write(new File(server.dataDir, "adcheck.json"), "{\"action\":\"SHOW_NEW_AD\",\"ad\":" + fresh + "}");
        final FiveAdInline ad = new FiveAdInline(activity, "slot-1", FiveAdFormat.IN_FEED);
        root.addView(ad, new FrameLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        ad.loadAd();
        assertTrue(TestSupport.waitFor(() -> ad.getChildCount() > 0));
        // The check lists the held ad 3_1, and the LOAD beacon for 4_1 shows that the ad the
        // server named is the one shown.
        assertTrue(received("GET /adcheck?", "&slot=slot-1&format=IN_FEED&ads=3_1"));
        assertTrue(received("GET /beacon?", "&ad=4_1&type=LOAD&"));
    }

    @Test
    public void interstitialShowsNothingBeforeItsAdIsLoaded() throws Exception {
        start(sync("MOVIE", "{}"));
        FiveAdInterstitial interstitial = new FiveAdInterstitial(activity, "slot-1", FiveAdFormat.INTERSTITIAL_PORTRAIT);
        // No load was asked for, so show() returns false and no dialog is made.
        assertFalse(interstitial.show());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void closedInlineAdTakesNoHeight() throws Exception {
        start(sync("MOVIE", "{'closeButtonConfig':{'topRightVisibility':'ALL_TIME','topRightSize':0.1}}"));
        final FiveAdInline inline = showInline();
        closeButtons(inline).get(0).performClick();
        assertTrue(events.contains("onAdClose"));
        // Once closed, the inline view shrinks to zero height, so it leaves no gap in the layout.
        assertTrue(TestSupport.waitFor(() -> inline.getHeight() == 0));
    }

    @Test
    public void closeButtonClosesTheInterstitialWithTheCloseBeacon() throws Exception {
        start(sync("MOVIE", "{'closeButtonConfig':{'topLeftVisibility':'ALL_TIME','topLeftSize':0.1}}"));
        FiveAdInterstitial interstitial = loadInterstitial();
        View content = show(interstitial);
        // The config asks only for a top-left button, so the single button found is that one.
        closeButtons(content).get(0).performClick();
        assertEquals(FiveAdState.CLOSED, interstitial.getState());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(events.contains("onAdClose"));
        assertTrue(received("GET /beacon?", "&type=CLOSE&"));
        // Closing sends both the library's CLOSE beacon and the ad's own CLOSE url from urlBeacons
        // in sync().
        assertTrue(received("GET /t/close"));
    }

    @Test
    public void htmlChoiceLinkSendsTheQuestionnaireBeaconWithItsChoice() throws Exception {
        // The link uses the {{choice3-url}} placeholder, which the library replaces before it
        // loads the HTML.
        start(sync("MOVIE", "{'endCard':{'width':320,'height':180,'html':'<a href=\\'{{choice3-url}}\\'>3</a>'}}"));
        FiveAdInline inline = showInline();
        // 1500 ms passes the end of the 1000 ms movie, so the end card is shown.
        play(1500);
        assertTrue(events.toString(), events.contains("onAdViewThrough"));
        WebView webView = null;
        // Keeps the last WebView among the inline view's children, which holds the end card.
        for (int i = 0; i < inline.getChildCount(); i++) {
            if (inline.getChildAt(i) instanceof WebView) {
                webView = (WebView) inline.getChildAt(i);
            }
        }
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // (?s) lets .* cross line breaks. The capture runs from the character after href= up to
        // the next double quote.
        String link = html.replaceAll("(?s).*href=.([^\"]*).*", "$1");
        assertEquals("https://ad-actions.example/choice3", link);
        // True means the WebView does not load the link itself. The library handles it and sends
        // the beacon below, carrying the choice number and the play position of 1000 ms.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertTrue(received("GET /beacon?", "&type=QUESTIONNAIRE&", "&pos=1000&", "&ch=3"));
        // The replay link is kept from navigating away from the page.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://ad-actions.example/replay"));
    }

    @Test
    public void imageClickAreaOpensTheRedirect() throws Exception {
        // The click rectangle covers the whole 320x180 ad.
        start(sync("IMAGE", "{'imageLayout':{'clickRect':{'left':0,'top':0,'width':320,'height':180}}}"));
        FiveAdInline inline = showInline();
        ViewGroup adView = (ViewGroup) inline.getChildAt(0);
        // The click area is the ad view's last child, laid over the image.
        View clickArea = adView.getChildAt(adView.getChildCount() - 1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) clickArea.getLayoutParams();
        // Scaled like the ad: 320x180 becomes 300x168, and a top of 0 stays 0.
        assertEquals("300x168 at 0", lp.width + "x" + lp.height + " at " + lp.topMargin);
        clickArea.performClick();
        assertTrue(TestSupport.waitFor(() -> events.contains("onAdClick")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The browser is sent to the server's /redirect, and the query there marks the click with
        // the REDIRECT type.
        assertTrue(intent.getDataString(), intent.getDataString().startsWith(
                "http://127.0.0.1:" + server.port() + "/redirect?"));
        assertTrue(intent.getDataString().contains("&type=REDIRECT&"));
        // The click area over it does not hide the image: its impression counts.
        play(200);
        assertTrue(received("GET /beacon?", "&type=IMPRESSION&"));
    }

    @Test
    public void bounceAdFollowsTheScroll() throws Exception {
        start(sync("MOVIE", "{}"));
        final ScrollView scrollView = new ScrollView(activity);
        View content = new View(activity);
        // Content 2000 px tall in a 400 px window gives a scroll range of 1600.
        content.setMinimumHeight(2000);
        scrollView.addView(content);
        root.addView(scrollView, new FrameLayout.LayoutParams(300, 400));
        final FiveAdBounce bounce = new FiveAdBounce(activity, "slot-1", scrollView);
        root.addView(bounce, new FrameLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        bounce.loadAd();
        assertTrue(TestSupport.waitFor(() -> bounce.getChildCount() > 0));
        // The expected offset is the scroll range still below the current scroll position. Before
        // scrolling it is 2000 − 400 − 0 = 1600. After scrolling to 1500 it is 1600 − 1500 = 100.
        // At the bottom it is 0, where the ad shows in full.
        assertEquals(1600, bounce.getTranslationY(), 0);
        // Robolectric runs no frame for a scroll alone: a layout pass brings the next one.
        scrollView.scrollTo(0, 1500);
        scrollView.requestLayout();
        assertTrue(TestSupport.waitFor(() -> bounce.getTranslationY() == 100));
        scrollView.scrollTo(0, 1600);
        scrollView.requestLayout();
        assertTrue(TestSupport.waitFor(() -> bounce.getTranslationY() == 0));
    }

    @Test
    public void adLayoutFitsTheAdIntoItsFormatsArea() {
        AdSize size = new AdSize();
        size.width = 320;
        size.height = 180;
        // Inline: the area's height follows the ad, whatever height is given.
        FormatLayout inline = new FormatLayout(300, 999, FiveAdFormat.IN_FEED, size);
        // At 300 px wide, 180 × 300 / 320 gives a height of 168. The area takes that height
        // instead of 999, with no offset.
        assertEquals("300x168 300x168 0x0", sizes(inline));
        FormatLayout portrait = new FormatLayout(320, 470, FiveAdFormat.INTERSTITIAL_PORTRAIT, size);
        // The width matches, so the ad keeps 320x180 and is centred down the screen: (470 − 180) /
        // 2 = 145.
        assertEquals("320x470 320x180 0x145", sizes(portrait));
        size.width = 300;
        size.height = 250;
        FormatLayout landscape = new FormatLayout(800, 480, FiveAdFormat.INTERSTITIAL_LANDSCAPE, size);
        // Here the height limits: 480 / 250 = 1.92, so 300 becomes 576, centred across with (800 −
        // 576) / 2 = 112.
        assertEquals("800x480 576x480 112x0", sizes(landscape));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) landscape.createLayoutParams();
        // The layout params carry the scaled size, with the offset as margins.
        assertEquals("576x480 112,0", lp.width + "x" + lp.height + " " + lp.leftMargin + "," + lp.topMargin);
    }

    static String sizes(FormatLayout l) {
        // The screen size, the scaled ad size and the offset, each written as width x height.
        return l.screenSize.width + "x" + l.screenSize.height + " " + l.scaledSize.width + "x"
                + l.scaledSize.height + " " + l.offset.width + "x" + l.offset.height;
    }

    @Test
    public void closeButtonsFollowTheirVisibilityBeforeAndAfterViewThrough() throws Exception {
        // The top-left button shows only until view-through. The top-right one has a size but no
        // visibility setting.
        start(sync("MOVIE", "{'closeButtonConfig':{'topLeftVisibility':'BEFORE_VIEW_THROUGH','topLeftSize':0.1,"
                + "'topRightSize':0.2},'imageLayout':{'clickRect':{'left':0,'top':0,'width':320,'height':180}}}"));
        // Loaded first: a view-through takes the ad out of choice.
        FiveAdInterstitial interstitial = loadInterstitial();
        FiveAdInline inline = showInline();
        // 0/30 is a tenth of 300 px, placed at the left edge.
        assertEquals("[0/30]", closeButtonPlaces(inline));
        play(1500);
        assertTrue(events.contains("onAdViewThrough"));
        // The top right one has no visibility: inline, it is not shown.
        assertEquals("[]", closeButtonPlaces(inline));

        View content = show(interstitial);
        // In the 320 px dialog the top-left button is a tenth of the width, 32 px.
        assertEquals("[0/32]", closeButtonPlaces(content));
        // Clears the inline ad's callbacks, so the check below sees only the interstitial's
        // view-through.
        events.clear();
        play(1500);
        assertTrue(events.contains("onAdViewThrough"));
        // A full-screen end card always has the top right one.
        assertEquals("[256/64]", closeButtonPlaces(content));
    }

    @Test
    public void dialogEndCardButtonsRedirectAndClose() throws Exception {
        // The config gives no positive button text, so the library's own label, Install, is
        // expected.
        start(sync("MOVIE", "{'dialog':{'title':'Get it','message':'Now','negativeButtonText':'No'}}"));
        showInline();
        play(1500);
        // 1500 ms passes the movie's end, where this end card opens as an alert dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Install", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button redirects like a click, and the negative button then closes the ad
        // with a CLOSE beacon.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> events.contains("onAdClick")));
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("&type=REDIRECT&"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> events.contains("onAdClose")));
        assertTrue(received("GET /beacon?", "&type=CLOSE&"));
    }
}
