/*
 * The frames of an animated image; each is collected as an ad resource when parsed inside an ad.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import com.elvovia.ad.internal.ad.AdResource;

import java.util.List;

public class ImageSequence {
    public List<AdResource> images;
    public boolean loop;
    public int intervalMs;
}
