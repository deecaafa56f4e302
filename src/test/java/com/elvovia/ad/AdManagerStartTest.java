package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import com.elvovia.ad.internal.AdSetMetadata;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.util.KeyValuePair;
import com.elvovia.ad.internal.util.ValueFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import adserver.AdServer;

/**
 * Starts the library against the stand-in ad server: the first sync reaches the server, and its
 * ads and media config land in the store, where a new repository (a restart) finds them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerStartTest {
    private AdServer server;
    private File dataDir;

    @Before
    public void setUp() throws Exception {
        dataDir = Files.createTempDirectory("adserver").toFile();
        server = new AdServer(0, dataDir);
        server.start();
        String base = "http://127.0.0.1:" + server.port();
        String sync = "{\"mediaConfig\": {\"slots\": [{\"slotId\": \"slot-1\", \"formats\": [\"CUSTOM_LAYOUT\"],"
                + " \"useAdCheck\": false, \"suppressRate\": 0}], \"errorReportingEnabled\": true},"
                + " \"beacons\": {\"default\": [{\"url\": \"" + base + "/t/list\"}]},"
                + " \"ads\": [{\"adId\": {\"campaignId\": 1, \"creativeId\": 2},"
                + " \"adSize\": {\"type\": \"W640_H360\", \"width\": 640, \"height\": 360},"
                + " \"creativeType\": \"MOVIE\","
                + " \"movieResource\": {\"name\": \"m_1_2.mp4\", \"url\": \"" + base + "/files/m_1_2.mp4\"},"
                + " \"duration\": 15000, \"title\": \"Sample\", \"redirectType\": \"REDIRECT_IN_BROWSER\","
                + " \"startTime\": 1893456000000, \"maxImpressions\": 3,"
                + " \"impression\": {\"beacon\": {\"thresholdMs\": 0, \"minRatio\": 0}},"
                + " \"viewableImpression\": {\"beacon\": {\"thresholdMs\": 2000, \"minRatio\": 0.5}},"
                + " \"renderSlots\": [{\"slotId\": \"slot-1\", \"assetId\": 1}],"
                + " \"assetSets\": [{\"id\": 1}]}]}";
        Files.write(new File(dataDir, "sync.json").toPath(), sync.getBytes(StandardCharsets.UTF_8));
        File files = new File(dataDir, "files");
        files.mkdirs();
        Files.write(new File(files, "m_1_2.mp4").toPath(), new byte[] {1, 2, 3});
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startSyncsAndStores() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FiveAdConfig settings = new FiveAdConfig("app-1");
        settings.serverUrl = "http://127.0.0.1:" + server.port();
        AdManager.initialize(app, settings);

        File storeDir = new File(app.getFilesDir(), "com.elvovia.ad");
        File adFile = new File(storeDir, "ads/1_2.json");
        File adSetFile = new File(storeDir, "adset.json");
        long end = System.currentTimeMillis() + 20000;
        while (!(adFile.exists() && adSetFile.exists()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(adFile.exists());
        assertTrue(adSetFile.exists());

        boolean synced = false;
        for (String line : server.requests()) {
            synced |= line.startsWith("GET /sync?app=app-1&");
        }
        assertTrue(server.requests().toString(), synced);

        AdId adId = new AdId();
        adId.campaignId = 1;
        adId.creativeId = 2;
        assertTrue(AdManager.getInstance().config.adStore.getAdIds().contains(adId));

        // A restart reads the same store.
        FileAdRepository restarted = new FileAdRepository(storeDir);
        assertTrue(restarted.prefetch().succeeded);
        assertTrue(restarted.cancelAll().succeeded);
        ValueFuture<List<Ad>> ads = restarted.getAdList();
        assertTrue(ads.succeeded);
        assertEquals(1, ads.value.size());
        assertEquals(adId, ads.value.get(0).adId);
        ValueFuture<KeyValuePair<Long, AdSetMetadata>> adSet = restarted.getPendingEvents();
        assertTrue(adSet.succeeded);
        assertTrue(adSet.value.key > 0);
        assertEquals("slot-1", adSet.value.value.mediaConfig.slots.get(0).slotId);
        assertEquals(settings.serverUrl + "/t/list", adSet.value.value.beacons.get("default").get(0).url);

        // The user's sound choice is saved and read back.
        AdOptions options = new AdOptions();
        options.soundEnabled = Ad.SoundSetting.DISABLED;
        assertTrue(restarted.loadAd(options).succeeded);
        assertEquals(options.toString(), restarted.getLastError().value);
    }

    @Test
    public void failedTaskIsRetried() throws Exception {
        RetryingTaskPool pool = new RetryingTaskPool(1, new com.elvovia.ad.internal.util.Clock());
        final AtomicInteger runs = new AtomicInteger();
        pool.start();
        pool.enqueue(new BackgroundTask(BackgroundTask.Type.AD_CONFIG) {
            @Override
            boolean execute() {
                return runs.incrementAndGet() == 3;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (runs.get() < 3 && System.currentTimeMillis() < end) {
            // An AD_CONFIG retry waits at the front of the queue until the workers are woken.
            pool.notifyWorkers();
            Thread.sleep(50);
        }
        Thread.sleep(200);
        pool.notifyWorkers();
        Thread.sleep(200);
        assertEquals(3, runs.get());
    }
}
