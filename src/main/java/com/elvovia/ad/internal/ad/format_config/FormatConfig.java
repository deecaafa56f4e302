/*
 * Plain holder of an HTML creative, its size in pixels, and its resource list, which is nullable.
 */
package com.elvovia.ad.internal.ad.format_config;

import android.support.annotation.Nullable;

import com.elvovia.ad.internal.ad.AdResource;

import java.util.List;

/** An HTML creative of width x height px; "{{resource:<name>}}" refers to one of resources. */
public class FormatConfig {
    public int width;
    public int height;
    public String html;
    @Nullable public List<AdResource> resources;
}
