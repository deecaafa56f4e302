/*
 * Computes, for an area and an ad size, how big the ad is drawn and where it goes, and reads the
 * format's part of an asset set. The constructor does all the arithmetic in integers.
 * createLayoutParams turns the result into FrameLayout size and margins, and the static lookups
 * map a format to its settings.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdSize;

/**
 * Where an ad of the older formats sits: the area it is shown in (screenSize), the ad scaled to fit
 * that area with its aspect ratio kept (scaledSize), and the scaled ad's top-left corner within the
 * area, which centres it (offset).
 */
final class FormatLayout {

    final Size screenSize;
    final Size scaledSize;
    final Size offset;

    /**
     * The interstitial formats take the whole screen; the inline formats take the screen's width
     * (the ad view's width) and a height that follows the ad's aspect ratio.
     */
    FormatLayout(int screenWidth, int screenHeight, FiveAdFormat format, AdSize adSize) {
        if (format != FiveAdFormat.INTERSTITIAL_LANDSCAPE && format != FiveAdFormat.INTERSTITIAL_PORTRAIT) {
            // Inline formats derive the area's height from its width: 1080 wide with a 320x180 ad
            // gives 1080*180/320 = 607, since integer division drops the .5. adSize.width must not
            // be 0.
            screenHeight = screenWidth * adSize.height / adSize.width;
        }
        this.screenSize = new Size(screenWidth, screenHeight);
        // The ad fits by width if that height fits the area, otherwise by height. Portrait
        // 1080x1920 with a 320x180 ad: 607 <= 1920, so 1080x607. Landscape 1920x1080 with a
        // 180x320 ad: 3413 > 1080, so 607x1080.
        if (screenWidth * adSize.height / adSize.width <= screenHeight) {
            this.scaledSize = new Size(screenWidth, screenWidth * adSize.height / adSize.width);
        } else {
            this.scaledSize = new Size(screenHeight * adSize.width / adSize.height, screenHeight);
        }
        // Splits the leftover space evenly: 1080x607 in 1080x1920 gives an offset of (0,
        // (1920-607)/2 = 656).
        this.offset = new Size((screenWidth - scaledSize.width) / 2, (screenHeight - scaledSize.height) / 2);
    }

    /** Places the ad view at offset with scaledSize in a FrameLayout of screenSize. */
    ViewGroup.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledSize.width, scaledSize.height);
        params.setMargins(offset.width, offset.height, 0, 0);
        return params;
    }

    /** The close-button config of the asset set's part for the format, or null when it has none. */
    @Nullable
    static Ad.AdAssetSet.CloseButtonConfig getCloseButtonConfig(FiveAdFormat format, @Nullable Ad.AdAssetSet assetSet) {
        Ad.AdAssetSet.FormatSettings settings = getFormatSettings(format, assetSet);
        return settings != null ? settings.closeButtonConfig : null;
    }

    /** The asset set's part for the format, or null when it has none. */
    @Nullable
    static Ad.AdAssetSet.FormatSettings getFormatSettings(FiveAdFormat format, @Nullable Ad.AdAssetSet assetSet) {
        if (assetSet == null) {
            return null;
        }
        // CUSTOM_LAYOUT and VIDEO_REWARD have no part here and fall to null.
        switch (format) {
            case W320_H180:
                return assetSet.w320h180;
            case W300_H250:
                return assetSet.w300h250;
            case IN_FEED:
                return assetSet.inFeed;
            case BOUNCE:
                return assetSet.bounce;
            case INTERSTITIAL_PORTRAIT:
                return assetSet.portrait;
            case INTERSTITIAL_LANDSCAPE:
                return assetSet.landscape;
            default:
                return null;
        }
    }

    static final class Size {
        final int width;
        final int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
