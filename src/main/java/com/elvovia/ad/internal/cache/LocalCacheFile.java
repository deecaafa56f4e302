/*
 * Resolves names against the cache directory; getFile creates no file, and setReadable gives all
 * users read access to a file.
 */
package com.elvovia.ad.internal.cache;

import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.util.AsyncResult;
import com.elvovia.ad.internal.util.ValueFuture;

import java.io.File;

/**
 * The files of the cache directory, by name.
 */
public final class LocalCacheFile {
    final File dir;

    LocalCacheFile(File dir) {
        this.dir = dir;
    }

    File getFile(String fileName) {
        return new File(dir, fileName);
    }

    /**
     * Lets other processes read the file; MediaPlayer opens it from the media server's process.
     */
    public ValueFuture<Void> setReadable(String fileName) {
        // setReadable(true, false) grants read access to everyone, not only the owner; a false
        // return becomes STORAGE_ERROR.
        if (!getFile(fileName).setReadable(true, false)) {
            return ValueFuture.failure(AdErrorCode.STORAGE_ERROR);
        }
        return AsyncResult.ok();
    }
}
