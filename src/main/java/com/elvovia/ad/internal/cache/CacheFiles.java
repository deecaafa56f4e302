/*
 * Downloads a resource over HTTP into the cache directory and reports the directory's total size.
 * download writes to name.part and renames that file to name only after the whole body has been
 * copied, so a file without the suffix is complete. AdCache.retainFiles skips .part files, and
 * MovCache compares totalBytes against its limit.
 */
package com.elvovia.ad.internal.cache;

import com.elvovia.ad.internal.ad.AdResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fills the cache directory: each resource is downloaded once into the file its name gives.
 */
public final class CacheFiles {
    static final String PART_SUFFIX = ".part";

    public final LocalCacheFile fileAccess;

    CacheFiles(File dir) {
        this.fileAccess = new LocalCacheFile(dir);
    }

    /**
     * Downloads the resource unless its file is there. The file appears only complete: it is
     * written under a temporary name and renamed. Returns whether the file is there afterwards.
     */
    public boolean download(AdResource resource) {
        File file = fileAccess.getFile(resource.name);
        // An existing file counts as done and no request is made, so a name that is already cached
        // is never fetched again.
        if (file.isFile()) {
            return true;
        }
        File part = fileAccess.getFile(resource.name + PART_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(resource.url).openConnection();
            // Both limits are 10 seconds, given in milliseconds.
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            // Any status other than 200 returns false before a file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return part.renameTo(file);
        } catch (IOException e) {
            // The partial file is removed so that it does not linger in the directory.
            part.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The size of all files in the directory. */
    public long totalBytes() {
        long total = 0;
        File[] files = fileAccess.dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Counts every file in the directory, including .part files.
                total += f.length();
            }
        }
        return total;
    }
}
