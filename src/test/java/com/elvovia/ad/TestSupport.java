/*
 * Helpers for Robolectric tests. startServer writes a temporary data folder and starts an AdServer
 * on a free local port. startLibrary points a fresh AdManager at that server. waitFor and received
 * let a test drive the main looper and then check which requests reached the server. Call
 * startServer before startLibrary, because the library's serverUrl is built from the running
 * server's port.
 */
package com.elvovia.ad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import adserver.AdServer;

/** Starts the stand-in ad server and the library against it, and waits for what they do. */
final class TestSupport {
    private TestSupport() {
    }

    /** A server whose data folder holds sync.json and files/NAME for each name-content pair. */
    static AdServer startServer(String syncJson, String... files) throws Exception {
        File dataDir = Files.createTempDirectory("adserver").toFile();
        write(new File(dataDir, "sync.json"), syncJson);
        // files alternates name and content, so i steps by two and an odd count makes files[i + 1]
        // throw ArrayIndexOutOfBoundsException; for ("a.mp4", "x") the loop runs once, with i = 0,
        // and writes "x" to files/a.mp4.
        for (int i = 0; i < files.length; i += 2) {
            write(new File(dataDir, "files/" + files[i]), files[i + 1]);
        }
        // Port 0 lets the system pick a free port, which port() then reports, so parallel servers
        // do not collide.
        AdServer server = new AdServer(0, dataDir);
        server.start();
        return server;
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the library as an app does; a library started by an earlier test is dropped first. */
    static AdManager startLibrary(AdServer server, String appId) throws Exception {
        return startLibrary(server, new FiveAdConfig(appId));
    }

    static AdManager startLibrary(AdServer server, FiveAdConfig settings) throws Exception {
        Field instance = AdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the static singleton by reflection, so the next initialize does not find an
        // instance left by an earlier test.
        instance.set(null, null);
        // Overwrites serverUrl on the given config, so any value the caller set there is lost.
        settings.serverUrl = "http://127.0.0.1:" + server.port();
        AdManager.initialize(RuntimeEnvironment.getApplication(), settings);
        return AdManager.getInstance();
    }

    /** Runs the main looper until the condition holds; false after ten seconds. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks queued on the main looper on every pass, so callbacks posted there
            // take effect before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Whether the server has received a request whose line starts with the prefix. */
    static boolean received(AdServer server, String prefix) {
        for (String line : server.requests()) {
            if (line.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
