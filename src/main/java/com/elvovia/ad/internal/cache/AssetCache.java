/*
 * Builds a new ImageView on each call from the cached path that AdCache gives; the image is
 * decoded on the calling thread.
 */
package com.elvovia.ad.internal.cache;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.elvovia.ad.internal.ad.AdResource;

/**
 * Makes image views from the cached image files.
 */
public final class AssetCache {
    private final AdCache adCache;

    public AssetCache(AdCache adCache) {
        this.adCache = adCache;
    }

    /** An image view showing the cached image; empty when the image is not cached. */
    public ImageView createImageView(Context context, @Nullable AdResource resource) {
        ImageView view = new ImageView(context);
        String path = adCache.getFilePath(resource);
        // A null or uncached resource gives a blank view rather than null, so callers can add the
        // result to a layout either way.
        if (path != null) {
            view.setImageBitmap(BitmapFactory.decodeFile(path));
        }
        return view;
    }
}
