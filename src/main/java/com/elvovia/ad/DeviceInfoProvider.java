/*
 * Read-only queries about the device, its network, screen and audio. Sizes are in pixels; dpToPx
 * converts density-independent units into pixels.
 */
package com.elvovia.ad;

import android.content.Context;

import com.elvovia.ad.internal.DeviceIdentifier;

/**
 * Device, network, screen and audio details.
 */
interface DeviceInfoProvider {
    int dpToPx(int dp);

    String getOsVersion();

    boolean isNetworkConnected(Context context);

    /**
     * Blocks; must not be called on the main thread.
     */
    DeviceIdentifier getDeviceIdentifier();

    String getAppVersion();

    String getCarrierName();

    String getNetworkType();

    String getModel();

    String getManufacturer();

    /**
     * Full display width in pixels, system bars included.
     */
    int getScreenWidth();

    /**
     * The full display height, system bars included. The gap to getViewHeight is the room the
     * system bars take.
     */
    int getScreenHeight();

    /**
     * Width in pixels of the area the app can draw in, system bars excluded.
     */
    int getViewWidth();

    /**
     * The height of the drawable area, system bars excluded.
     */
    int getViewHeight();

    int getNavigationBarHeight();

    double getVolumeRatio();

    /**
     * @return Orientation.PORTRAIT, Orientation.LANDSCAPE or 0
     */
    int getOrientation();

    float getDensity();

    String getLocale();
}
