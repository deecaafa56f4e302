/*
 * Implements AdRepository with blocking file I/O. Every method that touches files is synchronized
 * on the repository, so calls in this process never interleave. Each result comes back already
 * complete as ok, success or failure, with STORAGE_ERROR for every kind of failure. createFolders
 * has to succeed before ads can be saved, because write does not create missing folders. The
 * .tmp-then-rename scheme means a stop during a write leaves only a .tmp file, which getAdList
 * skips and deleteUnfinishedWrites removes.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdSetMetadata;
import com.elvovia.ad.internal.ResponseParser;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad.Beacon;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.util.AsyncResult;
import com.elvovia.ad.internal.util.KeyValuePair;
import com.elvovia.ad.internal.util.ValueFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AdRepository in plain files under one folder of the app's private storage:
 * ads/CAMPAIGN_CREATIVE.json (each ad's JSON), adset.json (the ad set metadata and its time),
 * present_time and options. A file is written to NAME.tmp and then renamed over NAME, so a
 * reader sees either the old or the new content.
 */
final class FileAdRepository implements AdRepository {
    /**
     * getAdList and deleteTmpFiles both rely on this suffix to recognise unfinished writes.
     */
    private static final String TMP_SUFFIX = ".tmp";
    private final File dir;
    private final File adsDir;

    FileAdRepository(File dir) {
        this.dir = dir;
        this.adsDir = new File(dir, "ads");
    }

    @Override
    public synchronized AsyncResult createFolders() {
        // Succeeds when the folders already exist or mkdirs creates them; mkdirs also creates dir
        // as the parent of ads.
        if ((this.adsDir.isDirectory() || this.adsDir.mkdirs()) && this.dir.isDirectory()) {
            return AsyncResult.ok();
        }
        return storageError();
    }

    /**
     * Saves the ad options (the user's sound choice).
     */
    @Override
    public synchronized AsyncResult saveOptions(@NonNull AdOptions adOptions) {
        // The text of AdOptions.toString() is saved, and loadOptions later returns exactly this
        // text.
        return write(new File(this.dir, "options"), adOptions.toString());
    }

    @Override
    public synchronized AsyncResult saveAd(Ad ad) {
        // Saves the ad's JSON as it was received; getAdList parses it again with
        // ResponseParser.parseAd.
        return write(adFile(ad.adId), ad.json);
    }

    @Override
    public synchronized AsyncResult saveAdSet(AdSetMetadata adSet, long time) {
        try {
            JSONArray presentTimes = new JSONArray();
            // Each present time becomes an object with campaignId, creativeId and time; loadAdSet
            // rebuilds the AdId from the same two keys.
            for (Map.Entry<AdId, Long> e : adSet.presentTimes.entrySet()) {
                presentTimes.put(new JSONObject()
                        .put("campaignId", e.getKey().campaignId)
                        .put("creativeId", e.getKey().creativeId)
                        .put("time", e.getValue().longValue()));
            }
            JSONObject beacons = new JSONObject();
            // Null beacons are saved as an empty object.
            if (adSet.beacons != null) {
                for (Map.Entry<String, List<Beacon>> e : adSet.beacons.entrySet()) {
                    JSONArray list = new JSONArray();
                    for (Beacon beacon : e.getValue()) {
                        // Only each beacon's url is kept.
                        list.put(new JSONObject().put("url", beacon.url));
                    }
                    beacons.put(e.getKey(), list);
                }
            }
            // The time saved here is the ad set's time. The present_time file, when it exists,
            // takes its place in loadAdSet. The media config's JSON text is parsed so that it
            // nests as an object.
            JSONObject json = new JSONObject()
                    .put("time", time)
                    .put("presentTimes", presentTimes)
                    .put("beacons", beacons)
                    .put("mediaConfig", new JSONObject(adSet.mediaConfig.json));
            return write(new File(this.dir, "adset.json"), json.toString());
        } catch (JSONException e) {
            return storageError();
        }
    }

    @Override
    public synchronized void savePresentTime(long presentTime) {
        // The write result is dropped; after a failed save, the previous present_time file, if
        // any, stays.
        write(new File(this.dir, "present_time"), String.valueOf(presentTime));
    }

    /**
     * Deletes what writes cut short by an earlier stop left behind.
     */
    @Override
    public synchronized AsyncResult deleteUnfinishedWrites() {
        // Only .tmp files are deleted, so every file whose write completed stays.
        deleteTmpFiles(this.dir);
        deleteTmpFiles(this.adsDir);
        return AsyncResult.ok();
    }

    @Override
    public synchronized void removeAd(Ad ad) {
        // The delete result is ignored, so a file that is already missing is no error.
        adFile(ad.adId).delete();
    }

    /**
     * Returns the saved ad options' text, "" when none was saved.
     */
    @Override
    public synchronized ValueFuture<String> loadOptions() {
        File file = new File(this.dir, "options");
        if (!file.exists()) {
            return ValueFuture.success("");
        }
        try {
            // A read failure gives STORAGE_ERROR.
            return ValueFuture.success(read(file));
        } catch (IOException e) {
            return ValueFuture.failure(AdErrorCode.STORAGE_ERROR);
        }
    }

    /**
     * An ad file that no longer parses is deleted and left out.
     */
    @Override
    public synchronized ValueFuture<List<Ad>> getAdList() {
        List<Ad> ads = new ArrayList<>();
        // listFiles returns null when the ads folder is missing or cannot be read.
        File[] files = this.adsDir.listFiles();
        if (files == null) {
            return ValueFuture.failure(AdErrorCode.STORAGE_ERROR);
        }
        for (File file : files) {
            // Skips files that a write left behind before its rename.
            if (file.getName().endsWith(TMP_SUFFIX)) {
                continue;
            }
            try {
                ads.add(ResponseParser.parseAd(new JSONObject(read(file))));
            } catch (IOException e) {
                return ValueFuture.failure(AdErrorCode.STORAGE_ERROR);
            } catch (Exception e) {
                file.delete();
            }
        }
        return ValueFuture.success(ads);
    }

    /**
     * Returns the saved ad set metadata with the saved present time (the ad set's time when none
     * was saved). Before the first save it is time 0 with no present times, no beacons and an
     * empty media config.
     */
    @Override
    public synchronized ValueFuture<KeyValuePair<Long, AdSetMetadata>> loadAdSet() {
        File file = new File(this.dir, "adset.json");
        if (!file.exists()) {
            return ValueFuture.success(KeyValuePair.of(0L, new AdSetMetadata(
                    new HashMap<AdId, Long>(), new HashMap<String, List<Beacon>>(), new MediaConfig())));
        }
        try {
            JSONObject json = new JSONObject(read(file));
            Map<AdId, Long> presentTimes = new HashMap<>();
            JSONArray times = json.getJSONArray("presentTimes");
            for (int i = 0; i < times.length(); i++) {
                JSONObject t = times.getJSONObject(i);
                AdId adId = new AdId();
                // getInt throws when a key is missing; the catch below then fails the whole load.
                adId.campaignId = t.getInt("campaignId");
                adId.creativeId = t.getInt("creativeId");
                presentTimes.put(adId, t.getLong("time"));
            }
            Map<String, List<Beacon>> beacons = ResponseParser.parseBeacons(json.getJSONObject("beacons"));
            MediaConfig mediaConfig = ResponseParser.parseMediaConfig(json.getJSONObject("mediaConfig"));
            File presentTime = new File(this.dir, "present_time");
            // present_time wins over the saved "time": with 1000 in adset.json and "1500" in
            // present_time the result is 1500. Content that does not parse as a long throws and
            // gives STORAGE_ERROR.
            long time = presentTime.exists() ? Long.parseLong(read(presentTime)) : json.getLong("time");
            return ValueFuture.success(KeyValuePair.of(time,
                    new AdSetMetadata(presentTimes, beacons, mediaConfig)));
        } catch (Exception e) {
            return ValueFuture.failure(AdErrorCode.STORAGE_ERROR);
        }
    }

    private File adFile(AdId adId) {
        // One file per id, named by UrlBuilder.idString, so saving the same ad again replaces its
        // file.
        return new File(this.adsDir, UrlBuilder.idString(adId) + ".json");
    }

    private static AsyncResult storageError() {
        return AsyncResult.failure(new AdError(AdErrorCode.STORAGE_ERROR));
    }

    private static AsyncResult write(File file, String text) {
        // The .tmp file sits in the same folder as the target, so the rename does not cross file
        // systems.
        File tmp = new File(file.getPath() + TMP_SUFFIX);
        try {
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(text.getBytes(Charsets.UTF8));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed write removes its partial .tmp file and leaves the target as it was.
            tmp.delete();
            return storageError();
        }
        // When renameTo fails, the target keeps its old content and the .tmp file stays until
        // deleteUnfinishedWrites.
        return tmp.renameTo(file) ? AsyncResult.ok() : storageError();
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the file, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Decoded as UTF-8, the charset that write encodes with.
            return new String(out.toByteArray(), Charsets.UTF8);
        } finally {
            in.close();
        }
    }

    private static void deleteTmpFiles(File folder) {
        File[] files = folder.listFiles();
        // null for a folder that is missing or cannot be read, in which case there is nothing to
        // delete.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().endsWith(TMP_SUFFIX)) {
                file.delete();
            }
        }
    }
}
