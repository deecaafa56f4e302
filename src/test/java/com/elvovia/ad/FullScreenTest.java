/*
 * Runs the full-screen paths of one 3000 ms movie ad for slot-5. It is shown as a video reward ad
 * in a dialog, and as an inline custom-layout ad whose bar tap moves its movie into that dialog
 * and back. start fills the AD template's ASSETS with the format's part and CLOSE_SOUND with the
 * rule for sound on close, then waits for the movie download. fullScreen fetches the dialog and
 * gives it focus, playUntil moves the main looper's clock until a callback arrives, and find
 * locates views by type and text. Results are checked in the listener log and in the beacon
 * requests the server records.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import adserver.AdServer;

/** Full screen: the video reward ad, and an inline custom-layout ad's trip to full screen and back. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenTest {
    /**
     * One size object shared by the Back, Go and Close buttons.
     */
    private static final String SIZE =
            "{'firstWidthRatio':0.5,'firstHeightRatio':0.2,'secondWidthRatio':0.3,'secondHeightRatio':0.2}";
    /** A 3 s movie ad for slot-5; its asset set is ASSETS plus the full-screen layout. */
    private static final String AD = "{'adId':{'campaignId':5,'creativeId':1},'creativeType':'MOVIE',"
            + "'adSize':{'type':'W640_H360','width':640,'height':360},'duration':3000,'title':'Ad',"
            + "'movieResource':{'name':'m5.mp4','url':'{{server}}/files/m5.mp4'},'redirectType':'BEACON',"
            + "'startTime':4102444800000,'maxImpressions':9,'impression':{'beacon':{'thresholdMs':0,'minRatio':0}},"
            + "'viewableImpression':{'beacon':{'thresholdMs':1000,'minRatio':0}},"
            + "'renderSlots':[{'slotId':'slot-5','assetId':1}],'assetSets':[{'id':1,ASSETS'fullScreenLayout':{"
            + "'backgroundColor':'#000000','open':{'resume':false,'sound':'ENABLE'},'close':{'sound':'CLOSE_SOUND'},"
            + "'mainLayout':{'type':'BUTTON_PLACEMENT_CONFIG','buttonPlacement':{'orientation':'FIX_TO_LANDSCAPE',"
            + "'tapBehavior':'NONE','elementMode':'DISPLAY_ELEMENTS','displayElements':{'showInitially':true},"
            + "'primaryButton':{'image':" + button("Back") + ",'size':" + SIZE + ",'alignment':'TOP_LEFT',"
            + "'displayCondition':'ALWAYS'},'secondaryButton':{'image':" + button("Go") + ",'size':" + SIZE + ","
            + "'alignment':'TOP_RIGHT','displayCondition':'ALWAYS'},'closeOnRedirect':true,"
            + "'seekBarConfig':{'useLargeButtons':true,'seekEnabled':true,'leftButtons':['PAUSE_RESUME'],"
            + "'rightButtons':['TOGGLE_SOUND'],'backgroundColor':'#80000000','displayCondition':'ALWAYS'}}},"
            + "'endLayout':{'type':'CALL_TO_ACTION','callToAction':{'orientation':'FIX_TO_LANDSCAPE','tapBehavior':'NONE',"
            + "'buttons':[{'image':" + button("Close") + ",'size':" + SIZE + ",'action':'EXIT_FULL_SCREEN'}]}}}}]}";
    /** A custom layout: the movie over a bar whose tap plays the ad in full screen. */
    private static final String INLINE = "'customLayout':{'width':640,'height':460,'components':[{'content':"
            + "{'kind':'MOVIE','movie':{'movieLayout':{'x':0,'y':0,'width':640,'height':360}}},"
            + "'x':0,'y':0,'zIndex':0,'width':640,'height':360}],"
            + "'actions':[{'type':'PLAY_IN_FULLSCREEN','x':0,'y':360,'priority':1,'width':640,'height':100}]},";

    private AdServer server;
    private Activity activity;
    /**
     * The same callback recorder as CustomLayoutAdTest, so logs compare as strings like "[load,
     * start, viewThrough, close]".
     */
    private final CustomLayoutAdTest.Events events = new CustomLayoutAdTest.Events();

    /**
     * A TEXT button image in single-quoted JSON; start's quote replace converts it with the rest
     * of the sync answer.
     */
    private static String button(String text) {
        return "{'type':'TEXT','text':{'text':'" + text + "','textColor':'#FFFFFF','backgroundColor':'#3366CC'}}";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts server and library with the ad for a slot of the format; waits until its movie is cached. */
    private void start(String format, String assets, String closeSound) throws Exception {
        // ASSETS sits just before 'fullScreenLayout' inside the asset set, so the text put there
        // must end with a comma. Both "'videoReward':{}," and INLINE do.
        String ad = AD.replace("ASSETS", assets).replace("CLOSE_SOUND", closeSound);
        // The media config lists slot-5 for the given format only.
        server = TestSupport.startServer(("{'mediaConfig':{'slots':[{'slotId':'slot-5','formats':['" + format
                + "']}]},'ads':[" + ad + "]}").replace('\'', '"'), "m5.mp4", "movie");
        final File movie = new File(RuntimeEnvironment.getApplication().getFilesDir(), "elvovia_ad_cache/m5.mp4");
        // Registered before the library starts, giving the cached movie a 3000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        TestSupport.startLibrary(server, "app-5");
        assertTrue(TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The movie is the only download, so its file existing means the ad is ready.
                return movie.isFile();
            }
        }));
        // Built after caching, with its window given focus.
        activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
    }

    /** The full-screen dialog once shown, with the window focus the platform gives it. */
    private static Dialog fullScreen() {
        // Idling lets the dialog's show run before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ShadowViewRootImpl root = Shadow.extract(dialog.getWindow().getDecorView().getViewRootImpl());
        root.callWindowFocusChanged(true);
        return dialog;
    }

    /** Runs the main looper, its clock moving on, until the listener hears the event; false after 20 s. */
    private boolean playUntil(String event) throws Exception {
        // 200 steps of 100 ms is the 20 s limit. The 2 ms real sleep per step lets background
        // threads send beacons.
        for (int i = 0; i < 200 && !events.log.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
        return events.log.contains(event);
    }

    private boolean received(final String... parts) throws Exception {
        return TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String line : server.requests()) {
                    // Only beacon GETs count, and every part must appear in that same line.
                    boolean all = line.startsWith("GET /beacon?");
                    for (String part : parts) {
                        all &= line.contains(part);
                    }
                    if (all) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** The first view of the type under root, with the text if one is given. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // text is read only when given, and then root must be a TextView. The search is
        // depth-first, so the first match in child order wins.
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
            return (T) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private FiveAdVideoReward loadReward() {
        FiveAdVideoReward ad = new FiveAdVideoReward(activity, "slot-5");
        ad.setListener(events);
        ad.loadAd();
        // Checked right after loadAd with no waiting, since the movie is already cached when start
        // returns.
        assertTrue(events.log.toString(), events.log.contains("load"));
        return ad;
    }

    @Test
    public void rewardAdPlaysToItsEndScreenAndCloses() throws Exception {
        start("VIDEO_REWARD", "'videoReward':{},", "DISABLE");
        assertTrue(loadReward().show());
        Dialog dialog = fullScreen();
        assertTrue(playUntil("viewThrough"));
        View screen = dialog.getWindow().getDecorView();
        // After view-through the end layout is on screen, found as an AdOverlayView.
        assertTrue(find(screen, AdOverlayView.class, null) != null);
        // The Close button's action is EXIT_FULL_SCREEN, which ends the ad.
        find(screen, TextView.class, "Close").performClick();
        assertFalse(dialog.isShowing());
        assertEquals("[load, start, viewThrough, close]", events.log.toString());
        // The view-through happened in full screen, so its beacon carries mode FULL_SCREEN.
        assertTrue(received("&type=VIEW_THROUGH&mode=FULL_SCREEN&"));
        assertTrue(received("&type=CLOSE&"));
    }

    @Test
    public void rewardAdClosesOnBackOnlyAfterViewThroughRestoringOrientationAndSound() throws Exception {
        start("VIDEO_REWARD", "'videoReward':{},", "DISABLE");
        // Portrait is requested before show, so the test can see it restored afterwards.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        loadReward().show();
        Dialog dialog = fullScreen();
        // The main layout's FIX_TO_LANDSCAPE makes the full screen request landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(playUntil("start"));
        // Before view-through, back is ignored and the dialog stays.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertTrue(playUntil("viewThrough"));
        // After view-through, back closes the dialog and the earlier orientation returns.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Sound: off as the media config gives none, on when opened (ENABLE), off when closed (DISABLE).
        assertTrue(received("&type=LOAD&mode=NORMAL&sound=0&"));
        assertTrue(received("&type=ENTER_FULL_SCREEN&mode=FULL_SCREEN&sound=1&"));
        assertTrue(received("&type=CLOSE&mode=FULL_SCREEN&sound=0&"));
        assertEquals("[load, start, viewThrough, close]", events.log.toString());
    }

    @Test
    public void redirectClosesTheFullScreenOnceTheAppLeavesTheForeground() throws Exception {
        start("VIDEO_REWARD", "'videoReward':{},", "DISABLE");
        loadReward().show();
        Dialog dialog = fullScreen();
        assertTrue(playUntil("start"));
        // Go is the secondary button, top right. With redirectType BEACON the click sends a
        // REDIRECT beacon.
        find(dialog.getWindow().getDecorView(), TextView.class, "Go").performClick();
        assertTrue(playUntil("click"));
        assertTrue(received("&type=REDIRECT&"));
        // closeOnRedirect does not close the dialog while the app is still in the foreground.
        assertTrue(dialog.isShowing());
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list makes the app look out of the foreground, so the next looper steps
        // close the dialog.
        shadowOf(manager).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
        assertTrue(playUntil("close"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inlineAdEntersFullScreenFromItsActionAndReturns() throws Exception {
        // The inline layout replaces ASSETS. On close, the sound goes back to what the inline ad
        // had.
        start("CUSTOM_LAYOUT", INLINE, "CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN");
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        FiveAdCustomLayout ad = new FiveAdCustomLayout(activity, "slot-5", 320);
        ad.setListener(events);
        root.addView(ad);
        ad.loadAd();
        assertTrue(playUntil("start"));
        View inline = ad.getChildAt(0);
        // Kept so the test can check where the movie view is parented before and after.
        BaseAdView movie = find(inline, BaseAdView.class, null);
        // View pixels (160, 200) on the 320-wide ad are layout point (320, 400), inside the
        // PLAY_IN_FULLSCREEN bar from y 360 to 460.
        tap(inline, 160, 200);
        Dialog dialog = fullScreen();
        // The same movie view now sits in the dialog's window.
        assertSame(dialog.getWindow().getDecorView(), movie.getRootView());
        assertTrue(received("&type=ENTER_FULL_SCREEN&mode=FULL_SCREEN&sound=1&"));
        // Back is the primary button, top left.
        find(dialog.getWindow().getDecorView(), TextView.class, "Back").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // On exit the movie view is back under the inline layout view.
        assertSame(inline, movie.getParent());
        // The sound the inline ad had (off: the media config gives none) comes back on exit.
        assertTrue(received("&type=EXIT_FULL_SCREEN&mode=NORMAL&sound=0&"));
    }

    @Test
    public void controlBarSeeksPausesAndMutes() throws Exception {
        start("VIDEO_REWARD", "'videoReward':{},", "DISABLE");
        loadReward().show();
        Dialog dialog = fullScreen();
        assertTrue(playUntil("start"));
        VideoControlBar bar = find(dialog.getWindow().getDecorView(), VideoControlBar.class, null);
        // The seek bar's own listener is called directly, in the order a drag produces.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar.seekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar.seekBar);
        // Progress 50 is expected to seek to 1500 ms, half of the 3000 ms movie, reported as st.
        seek.onProgressChanged(bar.seekBar, 50, true);
        seek.onStopTrackingTouch(bar.seekBar);
        assertTrue(received("&type=SEEK&", "&st=1500"));

        // Left buttons come before right ones, so PAUSE_RESUME is at 0 and TOGGLE_SOUND at 1.
        ImageView playPause = bar.buttonViews.get(0).value, sound = bar.buttonViews.get(1).value;
        // 200 ms of looper time lets the icons update before they are compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertSame(ViewUtils.largePauseBitmap, icon(playPause));
        // Sound starts on because opening the full screen uses ENABLE.
        assertSame(ViewUtils.largeSoundOnBitmap, icon(sound));
        playPause.performClick();
        sound.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(events.log.contains("pause"));
        // After one click each, the icons show play and sound off.
        assertSame(ViewUtils.largePlayBitmap, icon(playPause));
        assertSame(ViewUtils.largeSoundOffBitmap, icon(sound));
        // A second click on the same button resumes playback.
        playPause.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(events.log.contains("resume"));
        assertSame(ViewUtils.largePauseBitmap, icon(playPause));
        assertTrue(received("&type=PAUSE&"));
    }

    private static Object icon(ImageView view) {
        // The icons are bitmap drawables, and assertSame compares them with the shared bitmaps
        // ViewUtils holds.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Unlike CustomLayoutAdTest.tap, this takes view pixels rather than layout points, and UP
     * follows DOWN by 50 ms.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
