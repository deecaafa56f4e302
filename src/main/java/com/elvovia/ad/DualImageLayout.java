/*
 * Shows a progress bar made of two images stretched with FIT_XY. The base image fills the view,
 * and the progress image is added on top with zero width. onProgress widens the progress image in
 * proportion to position over duration. If either image view cannot be created, no children are
 * added and onProgress does nothing.
 */
package com.elvovia.ad;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutImages;
import com.elvovia.ad.internal.cache.AssetCache;

final class DualImageLayout extends FrameLayout implements ProgressListener {

    private final ImageView primaryImage;

    private final ImageView secondaryImage;

    private final CustomLayoutImages config;

    DualImageLayout(Context context, AssetCache imageCache, CustomLayoutImages config) {
        super(context);

        this.config = config;

        this.primaryImage = imageCache.createImageView(context, config.baseImage);
        this.secondaryImage = imageCache.createImageView(context, config.progressImage);

        // Without both image views the layout stays empty.
        if (null == this.primaryImage || null == this.secondaryImage) {
            return;
        }

        this.primaryImage.setScaleType(ImageView.ScaleType.FIT_XY);
        this.secondaryImage.setScaleType(ImageView.ScaleType.FIT_XY);

        this.addView(this.primaryImage, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added second, so it draws over the base image; its width starts at 0 and only onProgress
        // changes it.
        this.addView(this.secondaryImage, new FrameLayout.LayoutParams(
                0, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public final void onProgress(int currentPositionMillis, int durationMillis) {
        // Without both images the constructor added no children, so there is nothing to size.
        if (this.getChildCount() == 0) {
            return;
        }
        ViewGroup.LayoutParams params = this.secondaryImage.getLayoutParams();
        // Multiplication runs before division: width 300, position 5000 and duration 15000 give
        // 100 px; durationMillis must not be 0.
        params.width = this.getWidth() * currentPositionMillis / durationMillis;
        this.secondaryImage.setLayoutParams(params);
    }
}
