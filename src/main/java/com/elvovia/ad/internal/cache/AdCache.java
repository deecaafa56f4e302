/*
 * Maps resource names to CacheEntry objects and owns the CacheFiles that fetch and list the files
 * in one private directory. getEntry creates an entry the first time a name is asked for and
 * returns that same entry afterwards, so every user of a file shares one lock and one inUse flag.
 * getFilePath returns a path only for a complete file, and retainFiles prunes the directory
 * against the names still wanted.
 */
package com.elvovia.ad.internal.cache;

import android.content.Context;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ad cache in the app's private storage: one CacheEntry per file, the file named by its
 * AdResource's name.
 */
public final class AdCache {
    public final CacheFiles cacheFiles;
    private final Map<String, CacheEntry> entries = new HashMap<>();

    public AdCache(Context context) {
        File dir = new File(context.getFilesDir(), "elvovia_ad_cache");
        // An existing directory is left as it is, so its files stay cached across instances.
        dir.mkdirs();
        this.cacheFiles = new CacheFiles(dir);
    }

    public synchronized CacheEntry getEntry(AdResource resource) {
        CacheEntry entry = entries.get(resource.name);
        if (entry == null) {
            entry = new CacheEntry(this, resource.name);
            entries.put(resource.name, entry);
        }
        return entry;
    }

    /** The entries of every file the ad uses: its movie and its other resources. */
    public List<CacheEntry> getCacheEntries(Ad ad) {
        List<CacheEntry> result = new ArrayList<>();
        if (ad.movieResource != null) {
            result.add(getEntry(ad.movieResource));
        }
        for (AdResource resource : ad.auxResources) {
            result.add(getEntry(resource));
        }
        return result;
    }

    /** The cached file's path, or null when the resource is null or not cached. */
    @Nullable
    public String getFilePath(@Nullable AdResource resource) {
        if (resource == null) {
            return null;
        }
        CacheEntry entry = getEntry(resource);
        return entry.isReady() ? entry.getDataSource() : null;
    }

    /**
     * Deletes every file whose name is not listed, except files in use and downloads under way.
     */
    public void retainFiles(Collection<String> fileNames) {
        String[] names = cacheFiles.fileAccess.dir.list();
        if (names == null) {
            return;
        }
        for (String name : names) {
            // Partial downloads are skipped, so a download in progress is not deleted from under
            // its writer.
            if (fileNames.contains(name) || name.endsWith(CacheFiles.PART_SUFFIX)) {
                continue;
            }
            CacheEntry entry;
            // Only the map lookup holds the cache lock; the delete below takes the entry's lock
            // instead, so it waits for a player that is changing inUse.
            synchronized (this) {
                entry = entries.get(name);
            }
            // With no entry, nothing in this process has asked for the file, so no inUse flag can
            // be set for it.
            if (entry == null) {
                cacheFiles.fileAccess.getFile(name).delete();
                continue;
            }
            synchronized (entry.lock) {
                if (!entry.inUse) {
                    cacheFiles.fileAccess.getFile(name).delete();
                }
            }
        }
    }
}
