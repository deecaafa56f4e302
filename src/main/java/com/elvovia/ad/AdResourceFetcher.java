package com.elvovia.ad;

/**
 * Fetches a resource by URL. The second overload POSTs the given body.
 */
interface AdResourceFetcher {
    ResourceData fetch(String url);
    ResourceData fetch(String url, String body);
}
