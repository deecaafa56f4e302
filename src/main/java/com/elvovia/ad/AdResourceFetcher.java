package com.elvovia.ad;

/**
 * Fetches a resource by URL. The second overload also takes a host string.
 */
interface AdResourceFetcher {
    ResourceData fetch(String urlStr);
    ResourceData fetch(String urlStr, String host);
}
