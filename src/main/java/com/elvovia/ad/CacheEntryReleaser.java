package com.elvovia.ad;

import com.elvovia.ad.internal.cache.CacheEntry;

/**
 * Marks a cache entry as no longer in use and removes the ads that use its cache file.
 */
final class CacheEntryReleaser {
    AdStore adStore;

    CacheEntryReleaser() {
    }

    final void release(CacheEntry entry) {
        // The inUse flag is written under the entry's own lock.
        synchronized (entry.lock) {
            entry.inUse = false;
        }
        // adStore must be set before release is called. Ads are removed outside the entry lock.
        this.adStore.removeAdsWithCacheFile(entry);
    }
}
