/*
 * Two images for a progress bar; both are collected as ad resources when read inside an ad.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import com.elvovia.ad.internal.ad.AdResource;

/** A progress bar: progressImage is revealed over baseImage as the movie plays. */
public class CustomLayoutImages {
    public AdResource baseImage;
    public AdResource progressImage;
}
