/*
 * Drives custom-layout ads end to end under Robolectric. A local ad server returns a sync answer
 * built by ad and sync, and the library downloads the movie and image into its cache. Each test
 * then shows an ad in a fresh activity and moves time on with play. Outcomes are read from the
 * Events log of listener callbacks and from the request lines the server records, matched by
 * received. start must run before show, tap or received, since they use the server and activity it
 * sets. The last three tests call the eligibility checker, the visibility measure and the layout
 * view directly, with no server.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdState;
import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.ResponseParser;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.ad.custom_layout.ComponentContent;
import com.elvovia.ad.internal.ad.custom_layout.ComponentKind;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutAction;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutComponent;
import com.elvovia.ad.internal.ad.custom_layout.ImageSequence;
import com.elvovia.ad.internal.cache.AdCache;
import com.elvovia.ad.internal.cache.AssetCache;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.view.ViewVisibility;
import com.moat.analytics.mobile.fiv.MoatFactory;
import com.moat.analytics.mobile.fiv.ReactiveVideoTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import adserver.AdServer;

/**
 * A custom-layout ad used as an app uses it, against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomLayoutAdTest {
    /** An ad with a custom layout (movie or image over a text bar) for slot-<id> and slot-c. */
    static String ad(int id, String creativeType, String extra) {
        // Builds a 640x460 layout: the 640x360 movie on top and a 100-high text bar at y 360 that
        // appears only after view-through. Taps on the movie redirect, taps on the bar's left 400
        // px toggle sound, and taps on its right 240 px open a URL. Every ad downloads the
        // server's m1.mp4 but stores it as m<id>.mp4, which is why restart registers media info
        // for m1 to m6. extra is spliced in as more top-level fields, so it must start with a
        // comma. The final replace turns every single quote into a double quote, including those
        // in extra.
        return ("{'adId':{'campaignId':" + id + ",'creativeId':1},'creativeType':'" + creativeType + "',"
                + "'adSize':{'type':'W640_H360','width':640,'height':360},"
                + "'movieResource':{'name':'m" + id + ".mp4','url':'{{server}}/files/m1.mp4'},"
                + "'imageResource':{'name':'i1.png','url':'{{server}}/files/i1.png'},"
                + "'duration':3000,'title':'Ad','redirectType':'REDIRECT_IN_BROWSER','startTime':4102444800000,"
                + "'maxImpressions':5,'impression':{'beacon':{'thresholdMs':0,'minRatio':0}},"
                + "'viewableImpression':{'beacon':{'thresholdMs':1000,'minRatio':0.5}},"
                + "'urlBeacons':[{'event':'LOADED','url':'{{server}}/t/load'},"
                + "{'event':'IMPRESSION','url':'{{server}}/t/imp'},{'event':'VIEWABLE_IMPRESSION','url':'{{server}}/t/vimp'},"
                + "{'event':'VT_100','url':'{{server}}/t/vt'},{'event':'CLOSE','url':'{{server}}/t/close'},"
                + "{'event':'CLICK_BEACON','url':'{{server}}/t/click'}],"
                + "'playTimeBeacons':[{'beacon':{'thresholdMs':2000,'minRatio':0},'info':{'type':'PLAY_TIME'},"
                + "'urls':[{'event':'IMPRESSION','url':'{{server}}/t/2s'}]}],"
                + "'renderSlots':[{'slotId':'slot-" + id + "','assetId':1},{'slotId':'slot-c','assetId':1}],"
                + "'assetSets':[{'id':1,'customLayout':{'width':640,'height':460,'components':["
                + "{'content':{'kind':'MOVIE','movie':{'movieLayout':{'x':0,'y':0,'width':640,'height':360}}},"
                + "'x':0,'y':0,'zIndex':0,'width':640,'height':360},"
                + "{'content':{'kind':'TEXT','text':{'text':'Play','alignment':'CENTER','textColor':'#FFFFFF',"
                + "'backgroundColor':'#3366CC','maxLines':1,'fontStyle':'BOLD'}},"
                + "'x':0,'y':360,'zIndex':1,'width':640,'height':100,'conditions':{'timeRange':"
                + "{'type':'AFTER_VIEW_THROUGH'},'muteCondition':'ALWAYS','playbackCondition':'ALWAYS'}}],"
                + "'actions':[{'type':'REDIRECT','x':0,'y':0,'priority':1,'width':640,'height':360},"
                + "{'type':'TOGGLE_SOUND','x':0,'y':360,'priority':1,'width':400,'height':100},"
                + "{'type':'OPEN_URL','url':'http://127.0.0.1/open','x':400,'y':360,'priority':1,'width':240,'height':100}]}}]"
                + extra + "}").replace('\'', '"');
    }

    /** Slots slot-1 to slot-6 choose locally, slot-c asks the server. */
    static String sync(String extraConfig, String... ads) {
        // extraConfig lands inside mediaConfig, so it must start with a comma. The ads are joined
        // after the quote replace, so they must already use double quotes, as ad returns them.
        // Only slot-c has useAdCheck, so showing it makes the library ask /adcheck before it picks
        // an ad.
        return ("{'mediaConfig':{'slots':[{'slotId':'slot-c','formats':['CUSTOM_LAYOUT'],'useAdCheck':true},"
                + "{'slotId':'slot-1','formats':['CUSTOM_LAYOUT']},{'slotId':'slot-2','formats':['CUSTOM_LAYOUT']},"
                + "{'slotId':'slot-3','formats':['CUSTOM_LAYOUT']},{'slotId':'slot-4','formats':['CUSTOM_LAYOUT']},"
                + "{'slotId':'slot-5','formats':['CUSTOM_LAYOUT']},{'slotId':'slot-6','formats':['CUSTOM_LAYOUT']}],"
                + "'errorReportingEnabled':true,'viewability':{'minVisibleRatio':0.5}" + extraConfig + "},'ads':[").replace('\'', '"')
                + String.join(",", ads) + "]}";
    }

    /**
     * Records each listener callback as a short word, and each error with its code, in arrival
     * order. A test can then compare the whole sequence as one string such as "[load, start,
     * viewThrough, close]". FullScreenTest reuses it.
     */
    static final class Events implements AdEvent {
        final List<String> log = new ArrayList<>();
        public void onAdLoad() { log.add("load"); }
        public void onAdError(FiveAdErrorCode errorCode) { log.add("error " + errorCode); }
        public void onAdStart() { log.add("start"); }
        public void onAdImpression() { log.add("impression"); }
        public void onAdClick() { log.add("click"); }
        public void onAdPause() { log.add("pause"); }
        public void onAdResume() { log.add("resume"); }
        public void onAdStall() { log.add("stall"); }
        public void onAdRecover() { log.add("recover"); }
        public void onAdViewThrough() { log.add("viewThrough"); }
        public void onAdReplay() { log.add("replay"); }
        public void onAdClose() { log.add("close"); }
    }

    /**
     * Set by start and stopped in tearDown; it stays null in tests that never call start, hence
     * the null check there.
     */
    AdServer server;
    Activity activity;
    /**
     * Shared by every ad a test shows, so tests that show several ads clear the log between them.
     */
    final Events events = new Events();
    /**
     * Handed to the library on each restart, so a test that changes it, as the in-app browser test
     * does, must do so before start.
     */
    final FiveAdConfig appSettings = new FiveAdConfig("app-1");

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts server and library and waits until the ads are stored with their files cached. */
    void start(String sync) throws Exception {
        // The server gets the sync answer plus the two files the ads point at; restart then waits
        // for their download.
        server = TestSupport.startServer(sync, "m1.mp4", "movie", "i1.png", "image");
        restart();
        // The activity is built only after the cache is filled, and its window is given focus
        // explicitly.
        activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
    }

    /**
     * Starts the library against the running server. Calling it again later starts a new library
     * over the same app files, so stored choices and cached ads carry over.
     */
    void restart() throws Exception {
        final AdManager manager = TestSupport.startLibrary(server, appSettings);
        // The library's cache directory under the app's files directory; the file names read below
        // are resolved against it.
        final File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "elvovia_ad_cache");
        for (int id = 1; id < 7; id++) {
            // Each possible movie name gets a 3000 ms duration so ShadowMediaPlayer can prepare
            // it. id runs 1 to 6, covering the m1.mp4 to m6.mp4 names that ad produces for slots 1
            // to 6.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(cache, "m" + id + ".mp4").getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        assertTrue(TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polled until every file the ad store lists exists on disk.
                Collection<String> names = manager.config.adStore.getCacheFileNames();
                for (String name : names) {
                    if (!new File(cache, name).exists()) {
                        return false;
                    }
                }
                // An empty list would let the loop above pass before the sync answer is stored, so
                // at least one name is required.
                return !names.isEmpty();
            }
        }));
    }

    FiveAdCustomLayout show(String slotId) {
        // A new root replaces the activity's content on each call, which takes any earlier ad view
        // off screen.
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // 320 is the view width, half the layout's 640, so every layout length is drawn at half
        // size.
        FiveAdCustomLayout ad = new FiveAdCustomLayout(activity, slotId, 320);
        ad.setListener(events);
        root.addView(ad);
        ad.loadAd();
        return ad;
    }

    /** Lets ms pass on the main looper's clock, while background work runs. */
    static void play(int ms) throws Exception {
        // Advances in 100 ms steps, so play(2000) runs 20 steps; a remainder below 100 adds one
        // more step, so play(150) moves 200 ms.
        for (int t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep gives the library's background threads, such as beacon sends,
            // time to run between steps.
            Thread.sleep(5);
        }
    }

    /** Whether the server gets a request starting with the prefix and holding the part. */
    boolean received(final String prefix, final String part) throws Exception {
        // waitFor retries the scan, so a beacon sent late from a background thread still counts. A
        // part of "" matches any request that has the prefix.
        return TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (String line : server.requests()) {
                    if (line.startsWith(prefix) && line.contains(part)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void movieAdPlaysThroughWithBeaconsAndCallbacksInOrder() throws Exception {
        start(sync("", ad(1, "MOVIE", "")));
        FiveAdCustomLayout ad = show("slot-1");
        play(2000);
        // The 460-high layout at half scale: 460 × 320 / 640 = 230. At 2000 ms the 3000 ms movie
        // is still playing, so the bar is not yet shown.
        assertEquals(230, ad.getHeight());
        assertFalse(textShown(ad));
        // 4000 ms in total passes the movie's 3000 ms end, so the bar, conditioned on
        // view-through, is now laid out.
        play(2000);
        assertTrue(textShown(ad));
        ad.close();
        assertEquals("[load, start, viewThrough, close]", events.log.toString());
        // PLAY_TIME comes from the play-time beacon, whose 2000 ms threshold is reached during the
        // first play call.
        for (String type : new String[] {"LOAD", "IMPRESSION", "VIMP", "PLAY_TIME", "VIEW_THROUGH", "CLOSE"}) {
            assertTrue(type, received("GET /beacon?", "&type=" + type + "&"));
        }
        // These are the urlBeacons and playTimeBeacons entries of ad; 2s is the play-time URL.
        for (String url : new String[] {"load", "imp", "vimp", "2s", "vt", "close"}) {
            assertTrue(url, received("GET /t/" + url, ""));
        }
    }

    /** Whether the layout's text component is on screen. */
    static boolean textShown(FiveAdCustomLayout ad) {
        // The ad's first child is the layout view. Only the TEXT component becomes a TextView, so
        // any TextView child means the bar is shown.
        ViewGroup layout = (ViewGroup) ad.getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof TextView) {
                return true;
            }
        }
        return false;
    }

    /** A tap at layout point (x, y) of the 640x460 layout, shown 320 px wide. */
    static void tap(FiveAdCustomLayout ad, int x, int y) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            // Layout points are halved into view pixels because the 640-wide layout is shown 320
            // wide; (100, 100) lands at (50, 50).
            ad.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x / 2f, y / 2f, 0));
        }
    }

    @Test
    public void imageAdShowsWithImpression() throws Exception {
        start(sync("", ad(2, "IMAGE", "")));
        FiveAdCustomLayout ad = show("slot-2");
        // 1500 ms covers the 1000 ms viewable-impression threshold, so a VIMP beacon is expected.
        play(1500);
        ad.close();
        // Unlike the movie ad, this log has impression and no viewThrough.
        assertEquals("[load, start, impression, close]", events.log.toString());
        assertTrue(received("GET /beacon?", "&type=VIMP&"));
    }

    @Test
    public void tapOnRedirectAreaOpensBrowser() throws Exception {
        start(sync("", ad(1, "MOVIE", "")));
        FiveAdCustomLayout ad = show("slot-1");
        play(500);
        // (100, 100) lies inside the REDIRECT area over the movie, from 0 to 640 across and 0 to
        // 360 down.
        tap(ad, 100, 100);
        assertTrue(received("GET /t/click", ""));
        waitForEvent("click");
        // With REDIRECT_IN_BROWSER the click starts a view intent. Its URL goes through the
        // server's redirect path and carries the app id.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString(), intent.getDataString().startsWith(
                "http://127.0.0.1:" + server.port() + "/redirect?app=app-1&"));
    }

    @Test
    public void slotMissingFromMediaConfigIsAnError() throws Exception {
        start(sync("", ad(1, "MOVIE", "")));
        // slot-9 is in neither the media config nor the ad's renderSlots, so the error arrives
        // with no play at all.
        show("slot-9");
        assertEquals("[error BAD_SLOT_ID]", events.log.toString());
        // errorReportingEnabled in the media config makes the library post the error, naming the
        // slot.
        assertTrue(received("POST /error?", "&slot=slot-9&"));
    }

    @Test
    public void adCheckAnswers() throws Exception {
        start(sync("", ad(1, "MOVIE", "")));
        // Three answers in turn: show cached ad 1_1, show ad 3 delivered inside the answer, or
        // show nothing.
        String[] answers = {"{'action':'SHOW_CACHED_AD','adId':{'campaignId':1,'creativeId':1}}",
                "{'action':'SHOW_NEW_AD','ad':" + ad(3, "MOVIE", "") + "}", "{'action':'NOT_SHOW'}"};
        String[] expected = {"[load, start]", "[load, start]", "[error NO_FILL]"};
        for (int i = 0; i < answers.length; i++) {
            // Each pass writes the next answer into the server's data directory before slot-c is
            // shown.
            TestSupport.write(new File(server.dataDir, "adcheck.json"), answers[i].replace('\'', '"'));
            events.log.clear();
            show("slot-c");
            // Waits for the first callback, then plays 1000 ms so that start can follow load.
            assertTrue(TestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !events.log.isEmpty();
                }
            }));
            play(1000);
            // Both show answers give load then start; NOT_SHOW gives NO_FILL.
            assertEquals(answers[i], expected[i], events.log.toString());
        }
        // The request names the slot, its format and the cached ad ids, here only 1_1.
        assertTrue(received("GET /adcheck?", "&slot=slot-c&format=CUSTOM_LAYOUT&ads=1_1"));
        // Ad 3 came only in the SHOW_NEW_AD answer, yet its LOAD beacon is still sent.
        assertTrue(received("GET /beacon?", "&ad=3_1&type=LOAD&"));
        assertTrue(received("GET /beacon?", "&laa=1"));
        // HTTP errors.
        String[][] statuses = {{"503", "NETWORK_ERROR"}, {"404", "NETWORK_ERROR"}, {"403", "BAD_APP_ID"}};
        for (String[] status : statuses) {
            // Written while adcheck.json still holds NOT_SHOW. 503 and 404 both map to
            // NETWORK_ERROR, while 403 maps to BAD_APP_ID.
            TestSupport.write(new File(server.dataDir, "adcheck.status"), status[0]);
            events.log.clear();
            show("slot-c");
            assertTrue(TestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !events.log.isEmpty();
                }
            }));
            assertEquals("[error " + status[1] + "]", events.log.toString());
        }
    }

    void waitForEvent(final String event) throws Exception {
        // On timeout the assertion message names the awaited event.
        assertTrue(event, TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.log.contains(event);
            }
        }));
    }

    @Test
    public void clickOpensAsTheRedirectTypeSays() throws Exception {
        // Three image ads that differ only in redirect type; each replace swaps the one
        // redirectType value, and ad 6 also gets an appUrl.
        start(sync("", ad(4, "IMAGE", "").replace("REDIRECT_IN_BROWSER", "REDIRECT_IN_WEBVIEW"),
                ad(5, "IMAGE", "").replace("REDIRECT_IN_BROWSER", "BEACON"),
                ad(6, "IMAGE", ",'appUrl':'intent:#Intent;bad=1;end'").replace("REDIRECT_IN_BROWSER", "REDIRECT_TO_APP")));
        // Declared before the taps, since ad 4's in-webview redirect opens a web view.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        String redirect = "http://127.0.0.1:" + server.port() + "/redirect?";
        // Slots 4, 5 and 6 each show their own ad. The log is cleared so that waitForEvent sees
        // this ad's click.
        for (int id = 4; id <= 6; id++) {
            events.log.clear();
            FiveAdCustomLayout ad = show("slot-" + id);
            play(300);
            tap(ad, 100, 100);
            waitForEvent("click");
        }
        // In-app web view; beacon only; an app URL that does not parse falls back to the browser.
        Dialog browser = ShadowDialog.getLatestDialog();
        // Only ad 4 opens a dialog, so the latest dialog is its web view; ad 6's fallback starts
        // an activity instead.
        WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(browser.isShowing() && shadowOf(web).getLastLoadedUrl().startsWith(redirect));
        assertTrue(received("GET /beacon?", "&ad=5_1&type=REDIRECT&"));
        assertTrue(received("GET /beacon?", "&ad=6_1&type=REDIRECT&"));
        // getNextStartedActivity hands out intents in order. The first is ad 6's browser fallback,
        // so the open-URL intent comes next below.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getDataString().startsWith(redirect) && intent.getDataString().contains("&ad=6_1&"));
        // The open-URL area.
        FiveAdCustomLayout ad = show("slot-4");
        play(300);
        // (500, 400) lies in the bar's OPEN_URL area, x 400 to 640 and y 360 to 460.
        tap(ad, 500, 400);
        assertTrue(received("GET /beacon?", "&type=OPEN_URL&"));
        // The open-URL action starts its own URL directly, without the server's redirect path.
        assertEquals("http://127.0.0.1/open", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void inAppBrowserSettingOpensTheClickOverTheActivity() throws Exception {
        // Set before start, so the library starts with it.
        appSettings.useInternalBrowser = true;
        start(sync("", ad(1, "MOVIE", "")));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        FiveAdCustomLayout ad = show("slot-1");
        play(300);
        tap(ad, 100, 100);
        waitForEvent("click");
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog browser = ShadowDialog.getLatestDialog();
        WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(browser.isShowing() && shadowOf(web).getLastLoadedUrl().startsWith(
                "http://127.0.0.1:" + server.port() + "/redirect?"));
        // A null next activity shows that the browser-type redirect did not also start an external
        // browser.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void soundChoiceIsKeptForTheNextAdAndAfterRestart() throws Exception {
        start(sync("", ad(1, "MOVIE", "")));
        FiveAdCustomLayout first = show("slot-1");
        play(300);
        // (100, 400) falls in the TOGGLE_SOUND area (x 0 to 400, y 360 to 460), so the first ad
        // turns sound on.
        tap(first, 100, 400);
        first.close();
        show("slot-1");
        // The second ad's LOAD beacon carries sound=1, the choice made on the first ad.
        assertTrue(received("GET /beacon?", "&type=LOAD&mode=NORMAL&sound=1&"));
        // A new library over the same files must still start with sound on.
        restart();
        show("slot-1");
        assertTrue(TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<String> sounds = new ArrayList<>();
                for (String line : server.requests()) {
                    if (line.contains("&type=LOAD&")) {
                        // Keeps only the character after &sound=. The three LOAD beacons give 0
                        // for the first ad, then 1 and 1.
                        sounds.add(line.replaceAll(".*&sound=(.).*", "$1"));
                    }
                }
                return sounds.toString().equals("[0, 1, 1]");
            }
        }));
    }

    @Test
    public void trackerGetsPlaybackEventsAndVolume() throws Exception {
        // Sound is enabled in the media config. The tracking config has one param whose value
        // takes the campaign id.
        start(sync(",'playbackConfig':{'soundConfig':{'enabled':true}}", ad(1, "MOVIE",
                ",'measurement':{'trackingConfig':{'partnerCode':'p1','timing':'Impression',"
                        + "'params':[{'key':'c','value':'{{CAMPAIGN_ID}}'}]}}")));
        // The tracking library starts when the stored media config enables it.
        restart();
        FiveAdCustomLayout ad = show("slot-1");
        play(500);
        // Muting at 500 ms shows in the tracker log as volume 0.0, right after AD_EVT_START.
        ad.enableSound(false);
        // 3000 more ms carry the 3000 ms movie through every quartile to completion.
        play(3000);
        ad.close();
        play(100);
        // The factory keeps every tracker it made; the last one is taken as this ad's.
        List<ReactiveVideoTracker> trackers = MoatFactory.TRACKERS;
        ReactiveVideoTracker tracker = trackers.get(trackers.size() - 1);
        assertEquals("p1", tracker.partnerCode);
        // track receives the params with {{CAMPAIGN_ID}} filled in as 1, plus the 3000 ms
        // duration. Closing yields AD_EVT_STOPPED and then stop.
        assertEquals("[track {c=1} 3000, AD_EVT_START, volume 0.0, AD_EVT_FIRST_QUARTILE, AD_EVT_MID_POINT,"
                + " AD_EVT_THIRD_QUARTILE, AD_EVT_COMPLETE, AD_EVT_STOPPED, stop]", tracker.log.toString());
    }

    @Test
    public void eligibilityRules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The ad is parsed from the same JSON the server sends, then stripped of its movie and
        // extra resources so only the image remains.
        Ad ad = ResponseParser.parseAd(new JSONObject(ad(1, "IMAGE", "")));
        ad.movieResource = null;
        ad.auxResources.clear();
        FiveAdConfig settings = new FiveAdConfig("app-1");
        AdPool pool = new AdPool();
        AdCache cache = new AdCache(app);
        // The checker shares the pool and cache that the state below uses.
        AdEligibilityChecker checker = new AdEligibilityChecker(app, settings, new Random(), cache, pool);
        long now = System.currentTimeMillis();
        FiveAdFormat format = FiveAdFormat.CUSTOM_LAYOUT;
        // Baseline: every rule passes for slot-1 at now, so each later false comes from the one
        // rule its block changes.
        assertTrue(checker.isEligibleAtTime(ad, "slot-1", format, now, now));
        // Formats: the slot's asset set must have the format's part, and the app must show it.
        assertFalse(checker.isEligible(ad, "slot-1", FiveAdFormat.VIDEO_REWARD));
        // The asset set has a customLayout and no videoReward part, and slot-9 is not among the
        // renderSlots.
        assertFalse(checker.isEligible(ad, "slot-9", format));
        settings.formats = EnumSet.of(FiveAdFormat.VIDEO_REWARD);
        // The app allows only VIDEO_REWARD, so custom layout is refused; the next line restores
        // all formats for the checks below.
        assertFalse(checker.isEligibleAtTime(ad, "slot-1", format, now, now));
        settings.formats = EnumSet.allOf(FiveAdFormat.class);
        // Windows: live until startTime, shown only inside a listed window.
        assertFalse(checker.isLive(ad, ad.startTime + 1));
        // The window runs from now + 1000 to now + 2000.
        Ad.DisplayWindow window = new Ad.DisplayWindow();
        window.startMillis = now + 1000;
        window.endMillis = now + 2000;
        ad.blackoutWindows = Collections.singletonList(window);
        // At now the ad is outside the window and refused.
        assertFalse(checker.isEligibleAtTime(ad, "slot-1", format, now, now));
        // At exactly now + 1000 it is inside, so the window start is inclusive.
        assertTrue(checker.isEligibleAtTime(ad, "slot-1", format, now + 1000, now + 1000));
        ad.blackoutWindows = null;
        // Slot lists.
        ad.excludedSlots = Collections.singletonList("slot-1");
        // An excluded slot is refused.
        assertFalse(checker.isEligibleAtTime(ad, "slot-1", format, now, now));
        ad.excludedSlots = null;
        ad.includedSlots = Collections.singletonList("slot-2");
        // includedSlots lists only slot-2, so slot-1 is refused even with no exclusions.
        assertFalse(checker.isEligibleAtTime(ad, "slot-1", format, now, now));
        ad.includedSlots = null;
        // Impression caps count the handed-out ads with an impression.
        ad.maxImpressions = 1;
        LoadedAd shown = new LoadedAd(ad, format);
        pool.add(shown);
        // With a cap of 1, a pooled ad with no impression does not count toward the cap.
        assertTrue(checker.isEligibleAtTime(ad, "slot-1", format, now, now));
        shown.setImpressionTime(now);
        // Once its impression time is set, the count reaches 1 and meets the cap.
        assertFalse(checker.isEligibleAtTime(ad, "slot-1", format, now, now));
        ad.maxImpressions = 5;
        // Next playable time.
        Map<AdId, Long> times = new HashMap<>();
        // The map is handed to the state first and changed afterwards, and each getPlayableAds
        // call is expected to see the change.
        AdState state = new AdState.Impl(Collections.singletonList(ad), times, null, cache, checker);
        times.put(ad.adId, now + 60000);
        // A next playable time 60 s ahead hides the ad.
        assertTrue(state.getPlayableAds("slot-1", format, now).isEmpty());
        times.put(ad.adId, now - 1);
        // A time 1 ms in the past makes it playable again.
        assertEquals(1, state.getPlayableAds("slot-1", format, now).size());
        // Slot config.
        MediaConfig config = ResponseParser.parseMediaConfig(new JSONObject(
                "{\"slots\":[{\"slotId\":\"slot-1\",\"formats\":[\"CUSTOM_LAYOUT\"],\"suppressRate\":1}]}"));
        // suppressRate 1 suppresses every request for the slot.
        assertEquals(AdErrorCode.SUPPRESSED, checker.checkSlot("slot-1", format, config));
        // The slot lists only CUSTOM_LAYOUT, so another format counts as a bad slot id.
        assertEquals(AdErrorCode.BAD_SLOT_ID, checker.checkSlot("slot-1", FiveAdFormat.VIDEO_REWARD, config));
        // With no media config at all, the result is EMPTY_MEDIA_CONFIG.
        assertEquals(AdErrorCode.EMPTY_MEDIA_CONFIG, checker.checkSlot("slot-1", format, null));
    }

    @Test
    public void coveredPartsDoNotCountAsVisible() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        FrameLayout frame = new FrameLayout(activity);
        // frame is 100x100 at the origin. Views added after it in the FrameLayout draw over it.
        root.addView(frame, new FrameLayout.LayoutParams(100, 100));
        // Two overlapping covers: the right half and a 50x50 square from x 25.
        View half = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(50, 100);
        params.leftMargin = 50;
        root.addView(half, params);
        View square = new View(activity);
        params = new FrameLayout.LayoutParams(50, 50);
        params.leftMargin = 25;
        root.addView(square, params);
        activity.setContentView(root);
        // Idling runs layout, so every view has its size and position before measuring.
        shadowOf(Looper.getMainLooper()).idle();
        MediaConfig.ViewabilityConfig viewability = new MediaConfig.ViewabilityConfig();
        viewability.minVisibleRatio = 0.3;
        // The half covers 5000 of the 10000 px and the square 2500, with 1250 shared. That makes
        // 6250 covered, leaving 3750 / 10000 = 0.375 visible.
        assertEquals(0.375, ViewVisibility.getVisibleRatio(frame, viewability, new ArrayList<View>()), 1e-9);
        // Listing the square in the third argument leaves it out as a cover, so only the half
        // counts and 0.5 remains.
        assertEquals(0.5, ViewVisibility.getVisibleRatio(frame, viewability, Collections.singletonList(square)), 1e-9);
        viewability.minVisibleRatio = 0.4;
        // The same 0.375 is now below the 0.4 minimum, so the ratio is reported as 0.
        assertEquals(0.0, ViewVisibility.getVisibleRatio(frame, viewability, new ArrayList<View>()), 1e-9);
    }

    @Test
    public void animatedImageStopsWhenItsTemplateIsReplaced() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdCache cache = new AdCache(activity);
        CustomLayoutView view = new CustomLayoutView(activity, new AdConfig(appSettings, null, null, null,
                new AssetCache(cache), false, null, null, cache, null, null, null, null));
        ImageSequence sequence = new ImageSequence();
        sequence.images = new ArrayList<>();
        for (String name : new String[] {"a.png", "b.png"}) {
            AdResource image = new AdResource();
            image.name = name;
            sequence.images.add(image);
        }
        sequence.loop = true;
        // Two frames looping every 100 ms, so a single tick would swap the shown image.
        sequence.intervalMs = 100;
        ComponentContent content = new ComponentContent();
        content.kind = ComponentKind.ANIMATED_IMAGE;
        content.animatedImage = sequence;
        view.setLayoutTemplate(new CustomLayout(10, 10, new ArrayList<>(Collections.singletonList(
                new CustomLayoutComponent(content, 0, 0, 0, 10, 10, null))), new ArrayList<CustomLayoutAction>()));
        // Builds the child views from the first template.
        view.layoutElements(0, 10, 10);
        ViewGroup container = (ViewGroup) view.getChildAt(0);
        View shown = container.getChildAt(0);
        // A template with no components replaces the first, with no further layoutElements call.
        view.setLayoutTemplate(new CustomLayout(10, 10, new ArrayList<CustomLayoutComponent>(), new ArrayList<CustomLayoutAction>()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After one 100 ms interval the container still holds the same child, so no frame change
        // ran after the replacement.
        assertEquals(shown, container.getChildAt(0));
    }
}
