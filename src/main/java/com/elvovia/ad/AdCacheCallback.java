/*
 * Lets the loader report syncs so that cache files no longer used by any ad can be dropped.
 */
package com.elvovia.ad;

import java.util.Collection;

/**
 * Told by the loader after each sync that the store accepted.
 */
interface AdCacheCallback {
    void onFirstSync();

    /**
     * @param cacheFileNames the cache files that ads still use
     */
    void onCacheUpdated(Collection<String> cacheFileNames);
}
