/*
 * Describes one cached file by name; readiness and path are read from the file system on each
 * call, so they change as soon as a download is renamed into place.
 */
package com.elvovia.ad.internal.cache;

/**
 * One file of the ad cache. A player marks it inUse, under lock, while it plays it; a file in use
 * is not removed.
 */
public final class CacheEntry {
    public final AdCache storage;
    public final String fileName;
    public final Object lock = new Object();
    /**
     * Read and written under lock; AdCache.retainFiles checks it there before it deletes the file.
     */
    public boolean inUse;

    CacheEntry(AdCache storage, String fileName) {
        this.storage = storage;
        this.fileName = fileName;
    }

    /** Whether the file is downloaded completely. */
    public boolean isReady() {
        return storage.cacheFiles.fileAccess.getFile(fileName).isFile();
    }

    /** The file's path, for MediaPlayer.setDataSource. */
    public String getDataSource() {
        return storage.cacheFiles.fileAccess.getFile(fileName).getAbsolutePath();
    }
}
