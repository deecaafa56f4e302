/*
 * A plain pair of cache file name and download URL.
 */
package com.elvovia.ad.internal.ad;

/** A file of an ad: name is its file name in the caches, url where it is downloaded from. */
public class AdResource {
    public String name;
    public String url;
}
