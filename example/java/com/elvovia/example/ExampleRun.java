/*
 * Starts an ad server for example/data and registers each .mp4 in example/data/files with
 * Robolectric's media player under the path it would have in the library's cache. It then launches
 * ExampleActivity pointed at that server. The main looper is stepped in 20 ms slices while any
 * dialog that is showing is given window focus. The server is stopped in the finally block, so a
 * failing step does not leave it running.
 */
package com.elvovia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import adserver.AdServer;

/**
 * Runs the example app under Robolectric, the library's host here, against the stand-in ad
 * server serving example/data; the server prints each request it records as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(0, new File("example/data"));
        // The address handed to the activity below is read back with server.port().
        server.start();
        try {
            // As a host's media framework would, the player knows each movie the library caches.
            File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "elvovia_ad_cache");
            for (String name : new File("example/data/files").list()) {
                if (name.endsWith(".mp4")) {
                    // MediaInfo(5000, 0) gives each movie a 5000 ms duration and no preparation
                    // delay, so playback can reach its end within the run.
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(cache, name).getAbsolutePath()),
                            new ShadowMediaPlayer.MediaInfo(5000, 0));
                }
            }
            Intent intent = new Intent().putExtra("server", "http://127.0.0.1:" + server.port());
            ActivityController<ExampleActivity> controller =
                    Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            // setup() creates, starts and resumes the activity but does not give its window focus,
            // so focus is given here.
            controller.windowFocusChanged(true);
            // The main looper's clock runs with real time, so delayed tasks and playback go on.
            for (int i = 0; i < 500; i++) {
                // 500 steps of 20 ms on the looper clock, each followed by a 20 ms sleep, come to
                // about 10 s of looper time and about 10 s of wall time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                // As the window manager would, a dialog shown (a full-screen ad) gets the window focus.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing() && !dialog.getWindow().getDecorView().hasWindowFocus()) {
                    ShadowViewRootImpl root = Shadow.extract(dialog.getWindow().getDecorView().getViewRootImpl());
                    root.callWindowFocusChanged(true);
                }
                // The sleep gives background threads, such as the server's and the library's, real
                // time to work between looper steps.
                Thread.sleep(20);
            }
            // The activity is paused, stopped and destroyed while the server is still up; the
            // server is stopped afterwards.
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }
}
