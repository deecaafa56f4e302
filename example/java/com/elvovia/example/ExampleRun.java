package com.elvovia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import adserver.AdServer;

/**
 * Runs the example app under Robolectric, the library's host here, against the stand-in ad
 * server serving example/data, then prints what the server recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(0, new File("example/data"));
        server.start();
        try {
            Intent intent = new Intent().putExtra("server", "http://127.0.0.1:" + server.port());
            ActivityController<ExampleActivity> controller =
                    Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            controller.windowFocusChanged(true);
            for (int i = 0; i < 300; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            controller.pause().stop().destroy();
            System.out.println("The ad server received:");
            for (String line : server.requests()) {
                System.out.println("  " + line);
            }
        } finally {
            server.stop();
        }
    }
}
