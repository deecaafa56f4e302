/*
 * Checks how the library starts, syncs with the ad server, stores its ads and caches their files.
 * Each test starts an AdServer with an answer built by sync() and ad(), starts the library through
 * TestSupport, and watches the files it keeps. These are one JSON file per ad under the store's
 * ads folder, the options and present_time files, and the downloads in the cache folder. To change
 * what the server answers, a test rewrites sync.json or sync.status in the server's data folder,
 * then calls startSync() or starts the library again. The loader's private status is read by
 * reflection.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdRequestInfo;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.util.Clock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import adserver.AdServer;

/** Starting the library, its sync with the ad server, its store and its file cache. */
@RunWith(RobolectricTestRunner.class)
public class StartSyncStoreTest {
    /**
     * The startTime given to ads that every test expects to stay stored.
     */
    private static final long LIVE = 1893456000000L;
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    /**
     * The library's store folder, which outlives a restart of the library.
     */
    private final File store = new File(files, "com.elvovia.ad");
    private final File cache = new File(files, "elvovia_ad_cache");
    private AdServer server;

    @After
    public void tearDown() {
        // failedTaskIsRetried never starts a server, so server can be null here.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void syncStoresAndCachesTwoAds() throws Exception {
        server = TestSupport.startServer(sync(false, "", ad(1, 2, LIVE), ad(3, 4, LIVE)),
                "m_1_2.mp4", "movie", "i_3_4.png", "image");
        // A cached file that no ad names, written before start. The library must delete it.
        TestSupport.write(new File(cache, "unused.png"), "old");
        AdManager lib = TestSupport.startLibrary(server, "app-1");

        assertTrue(TestSupport.waitFor(() -> new File(cache, "m_1_2.mp4").isFile()
                && new File(cache, "i_3_4.png").isFile() && !new File(cache, "unused.png").exists()));
        assertEquals(ids(1, 2, 3, 4), lib.config.adStore.getAdIds());
        assertTrue(new File(store, "ads/1_2.json").isFile() && new File(store, "ads/3_4.json").isFile());
        // The first request is a sync carrying the device details. ads= is empty because nothing
        // is held yet.
        assertTrue(server.requests().get(0), server.requests().get(0).matches("GET /sync\\?app=app-1&uid=[^&]+"
                + "&lat=0&os=[^&]+&model=[^&]+&mf=[^&]+&carrier=&net=\\d&locale=[^&]+&sw=\\d+&sh=\\d+&ads="));
    }

    @Test
    public void restartRestoresStoreWithServerStopped() throws Exception {
        server = TestSupport.startServer(sync(false, "", ad(1, 2, LIVE), ad(3, 4, LIVE)),
                "m_1_2.mp4", "movie", "i_3_4.png", "image");
        AdManager first = TestSupport.startLibrary(server, "app-1");
        assertTrue(TestSupport.waitFor(() -> first.config.adStore.getAdIds().size() == 2
                && new File(cache, "i_3_4.png").isFile()));
        assertTrue(first.isSoundEnabled());
        AdOptions soundOff = new AdOptions();
        soundOff.soundEnabled = Ad.SoundSetting.DISABLED;
        // Turning sound off is written to the store's options file, which the second start must
        // read back.
        first.config.adStore.setAdOptions(soundOff);
        assertTrue(TestSupport.waitFor(() -> new File(store, "options").isFile()));
        // present_time is saved from the first start, and the second start must leave it
        // unchanged.
        String presentTime = read(new File(store, "present_time"));
        // With the server stopped, everything the second start finds must come from the store and
        // the cache.
        server.stop();

        AdManager second = TestSupport.startLibrary(server, "app-1");
        assertEquals(ids(1, 2, 3, 4), second.config.adStore.getAdIds());
        assertEquals("slot-1", second.config.adStore.getMediaConfig().slots.get(0).slotId);
        assertFalse(second.isSoundEnabled());
        assertEquals(presentTime, read(new File(store, "present_time")));
        assertTrue(new File(cache, "m_1_2.mp4").isFile() && new File(cache, "i_3_4.png").isFile());
    }

    @Test
    public void commandsDeleteAndLockAds() throws Exception {
        server = TestSupport.startServer(sync(false, "", ad(1, 2, LIVE), ad(3, 4, LIVE)),
                "m_1_2.mp4", "movie", "i_3_4.png", "image");
        AdManager lib = TestSupport.startLibrary(server, "app-1");
        AdRequestInfo request = AdRequestInfo.create("app-1", "slot-1", FiveAdFormat.VIDEO_REWARD, false);
        // Selection succeeds once an ad for slot-1's VIDEO_REWARD format is stored.
        assertTrue(TestSupport.waitFor(() -> lib.config.adStore.selectAd(request).succeeded));

        // The next answer deletes 3_4 and gives 1_2 a next playable timestamp. Neither can then be
        // chosen, so selection reports NO_FILL.
        TestSupport.write(new File(server.dataDir, "sync.json"), sync(false,
                "{\"type\": \"DELETE\", \"adId\": {\"campaignId\": 3, \"creativeId\": 4}},"
                + " {\"type\": \"SET_NEXT_PLAYABLE_TIMESTAMP_MS\", \"adId\": {\"campaignId\": 1,"
                + " \"creativeId\": 2}, \"timestamp\": 4102444800000}"));
        // Syncs again without restarting the library.
        lib.config.adLoader.startSync();
        assertTrue(TestSupport.waitFor(() -> !new File(store, "ads/3_4.json").exists()));
        assertEquals(ids(1, 2), lib.config.adStore.getAdIds());
        assertEquals(AdErrorCode.NO_FILL, lib.config.adStore.selectAd(request).error.code);
        // The second sync lists the ads held.
        assertTrue(server.requests().toString(), server.requests().stream()
                .anyMatch(r -> r.matches("GET /sync\\?.*&ads=(1_2%2C3_4|3_4%2C1_2)")));
    }

    @Test
    public void expiredAdsAreDropped() throws Exception {
        // Expired in the store, expired in the answer, and expiring while the library runs.
        TestSupport.write(new File(store, "ads/5_6.json"), ad(5, 6, 1000L));
        server = TestSupport.startServer(sync(false, "", ad(1, 2, LIVE), ad(7, 8, 1000L),
                ad(3, 4, System.currentTimeMillis() + 3000)));
        AdManager lib = TestSupport.startLibrary(server, "app-1");
        // Checked without waiting: the stored expired ad is already gone when startLibrary()
        // returns.
        assertFalse(new File(store, "ads/5_6.json").exists());
        // 3_4 is stored at first and dropped about three seconds later while the library runs. 7_8
        // from the answer is never stored.
        assertTrue(TestSupport.waitFor(() -> lib.config.adStore.getAdIds().equals(ids(1, 2, 3, 4))));
        assertTrue(TestSupport.waitFor(() -> lib.config.adStore.getAdIds().equals(ids(1, 2))
                && !new File(store, "ads/3_4.json").exists()));
        assertFalse(new File(store, "ads/7_8.json").exists());
        // An answer that held an expired ad is followed by another sync.
        assertEquals(2, server.requests().stream().filter(r -> r.startsWith("GET /sync?")).count());
    }

    @Test
    public void errorReportsOnlyWhenMediaConfigEnablesThem() throws Exception {
        server = TestSupport.startServer(sync(false, ""));
        AdManager lib = TestSupport.startLibrary(server, "app-1");
        assertTrue(TestSupport.waitFor(() -> !lib.config.adStore.getMediaConfig().slots.isEmpty()));
        // Reported while the media config still has reporting off, so this error must never reach
        // the server.
        Logger.reportError(new IllegalStateException("off"));

        TestSupport.write(new File(server.dataDir, "sync.json"), sync(true, ""));
        lib.config.adLoader.startSync();
        assertTrue(TestSupport.waitFor(() -> lib.config.adStore.getMediaConfig().errorReportingEnabled));
        Logger.reportError(new IllegalStateException("on"));
        assertTrue(TestSupport.waitFor(() -> TestSupport.received(server, "POST /report app=app-1&")));
        String reports = server.requests().toString();
        // The report is form-encoded: %3A is a colon and + is a space.
        assertTrue(reports, reports.contains("err=java.lang.IllegalStateException%3A+on"));
        assertFalse(reports, reports.contains("IllegalStateException%3A+off"));
    }

    @Test
    public void failuresSetTheLoaderStatus() throws Exception {
        server = TestSupport.startServer(sync(false, ""));
        // A store that cannot be opened leaves the library unstarted.
        TestSupport.write(store, "not a folder");
        assertEquals(AdErrorCode.STORAGE_ERROR, status(TestSupport.startLibrary(server, "app-1")).get());
        // Removed so that the later starts can open the store.
        store.delete();

        // Each pair is what the server answers and the loader status it should lead to. null means
        // no status file and a sync.json that breaks off mid-array.
        String[][] answers = {{"403", "BAD_APP_ID"}, {"503", "NETWORK_SERVER_ERROR"},
                {"404", "NETWORK_CLIENT_ERROR"}, {null, "NETWORK_RESPONSE_ERROR"}};
        for (String[] answer : answers) {
            if (answer[0] != null) {
                // The status file stays until it is overwritten or deleted, so each pass sets it
                // again.
                TestSupport.write(new File(server.dataDir, "sync.status"), answer[0]);
            } else {
                new File(server.dataDir, "sync.status").delete();
                TestSupport.write(new File(server.dataDir, "sync.json"), "{\"ads\": [");
            }
            AdManager lib = TestSupport.startLibrary(server, "app-1");
            AdErrorCode expected = AdErrorCode.valueOf(answer[1]);
            // Polled through the live reference, so a status set after startLibrary() returns is
            // still seen.
            assertTrue(answer[1], TestSupport.waitFor(() -> status(lib).get() == expected));
        }
    }

    @Test
    public void failedTaskIsRetried() throws Exception {
        // One worker, so runs happen one at a time.
        RetryingTaskPool pool = new RetryingTaskPool(1, new Clock());
        final AtomicInteger runs = new AtomicInteger();
        pool.start();
        pool.enqueue(new BackgroundTask(BackgroundTask.Type.AD_CONFIG) {
            @Override
            boolean execute() {
                // Fails twice and succeeds on the third run.
                return runs.incrementAndGet() == 3;
            }
        });
        // An AD_CONFIG retry waits at the front of the queue until the workers are woken.
        for (int i = 0; i < 20; i++) {
            // The loop wakes the workers 20 times at 50 ms apart, about one second, which leaves
            // room for the two retries.
            pool.notifyWorkers();
            Thread.sleep(50);
        }
        // Exactly 3: a task that succeeded is not run again.
        assertEquals(3, runs.get());
    }

    /** A sync answer: slot-1 shows VIDEO_REWARD ads, the media config turns sound on. */
    private static String sync(boolean errorReports, String commands, String... ads) {
        // The commands and ads are spliced into their arrays as given, so callers pass commands
        // already separated by commas.
        return "{\"mediaConfig\": {\"slots\": [{\"slotId\": \"slot-1\", \"formats\": [\"VIDEO_REWARD\"],"
                + " \"useAdCheck\": false, \"suppressRate\": 0}], \"errorReportingEnabled\": " + errorReports
                + ", \"playbackConfig\": {\"soundConfig\": {\"enabled\": true}}},"
                + " \"commands\": [" + commands + "], \"ads\": [" + String.join(", ", ads) + "]}";
    }

    /** An ad live until startTime: an image ad in campaign 3, a movie ad in the others. */
    private static String ad(int campaignId, int creativeId, long startTime) {
        // Campaign 3 gets an image and every other campaign a movie, matching the files the tests
        // serve. For example, ad(1, 2, …) names m_1_2.mp4 and ad(3, 4, …) names i_3_4.png.
        boolean movie = campaignId != 3;
        String name = (movie ? "m_" : "i_") + campaignId + "_" + creativeId + (movie ? ".mp4" : ".png");
        return "{\"adId\": {\"campaignId\": " + campaignId + ", \"creativeId\": " + creativeId + "},"
                + " \"adSize\": {\"type\": \"W640_H360\", \"width\": 640, \"height\": 360},"
                + " \"creativeType\": \"" + (movie ? "MOVIE" : "IMAGE") + "\", \""
                + (movie ? "movieResource" : "imageResource") + "\": {\"name\": \"" + name
                + "\", \"url\": \"{{server}}/files/" + name + "\"}, \"duration\": 15000, \"title\": \"Ad\","
                + " \"redirectType\": \"REDIRECT_IN_BROWSER\", \"startTime\": " + startTime + ","
                + " \"maxImpressions\": 3, \"renderSlots\": [{\"slotId\": \"slot-1\", \"assetId\": 1}],"
                + " \"assetSets\": [{\"id\": 1, \"videoReward\": {}}]}";
    }

    private static Set<AdId> ids(int... campaignAndCreativeIds) {
        Set<AdId> ids = new HashSet<>();
        // Takes campaign and creative ids in pairs: ids(1, 2, 3, 4) gives the ids 1_2 and 3_4, as
        // a set compared with getAdIds().
        for (int i = 0; i < campaignAndCreativeIds.length; i += 2) {
            AdId id = new AdId();
            id.campaignId = campaignAndCreativeIds[i];
            id.creativeId = campaignAndCreativeIds[i + 1];
            ids.add(id);
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    private static AtomicReference<AdErrorCode> status(AdManager lib) throws Exception {
        // Reads the private status field of AdLoaderImpl, which requires that config.adLoader is
        // that class.
        Field status = AdLoaderImpl.class.getDeclaredField("status");
        status.setAccessible(true);
        return (AtomicReference<AdErrorCode>) status.get(lib.config.adLoader);
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8 text, so present_time can be compared across the restart.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
