/*
 * Supplies device, display, network, audio and app facts from one Context to DeviceInfoProvider
 * callers. The device identifier is the Google Play services advertising ID when it can be read,
 * otherwise a random UUID kept in default shared preferences. It is computed once, cached in
 * cachedInfo, and must be requested off the main thread. Screen-size queries report the full
 * physical display, while the view-size queries report the area given to the app.
 */
package com.elvovia.ad;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

class DeviceInfo implements DeviceInfoProvider {
    private static final String TAG = DeviceInfo.class.toString();

    private final Context context;

    /**
     * Null until the first getDeviceIdentifier call; afterwards holds the first identifier stored.
     */
    private final AtomicReference<com.elvovia.ad.internal.DeviceIdentifier> cachedInfo =
            new AtomicReference<>(null);

    DeviceInfo(final Context context) {
        this.context = context;
    }

    /**
     * Try to fetch advertising ID info of this device.
     *
     * @return assigned id and of whether ad tracking is limited.
     * null if ID could not be detected.
     */
    @Nullable
    private com.elvovia.ad.internal.DeviceIdentifier fetchAdvertisingId() {
        try {
            // When the class is absent, Class.forName throws ClassNotFoundException, which the
            // outer catch turns into null.
            if (Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient") == null) {
                return null;
            }

            // Up to three attempts, back to back with no delay; the listed exceptions are
            // swallowed, and any other exception propagates to the caller.
            for (int i = 1; i <= 3; i++) {
                try {
                    final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
                    final String advertisingId = info.getId();
                    final boolean limitTracking = info.isLimitAdTrackingEnabled();

                    return new com.elvovia.ad.internal.DeviceIdentifier(advertisingId, limitTracking);
                } catch (GooglePlayServicesNotAvailableException | IOException | NullPointerException | GooglePlayServicesRepairableException ignored) {
                    // GooglePlayService related errors. Couldn't obtain advertisingId for now, but
                    // they might recover after a while. Try again.
                }
            }
            return null;
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }
    /**
     * Returns the stored id, or creates and stores one. A stored value that is not a String throws
     * ClassCastException, is treated as absent, and is overwritten by a new id. Ids from this path
     * always report limited tracking as false.
     */
    @NonNull
    private com.elvovia.ad.internal.DeviceIdentifier loadOrCreateUuid() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        String uuid = null;
        try {
            uuid = prefs.getString("com.elvovia.ad.uuid", null);
        }
        catch (ClassCastException ignored) {}
        if (uuid != null) {
            return new com.elvovia.ad.internal.DeviceIdentifier(uuid, false);
        }
        final String uuidBase = UUID.randomUUID().toString();
        final String tag;
        if (Build.FINGERPRINT.startsWith("generic")) {
            tag = "e"; // emulator
        }
        else {
            tag = "r"; // real device
        }
        // The tag is "e" when Build.FINGERPRINT starts with "generic", else "r", followed by the
        // 36-character random UUID string, so the id is 37 characters.
        uuid = tag + uuidBase;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.elvovia.ad.uuid", uuid);
        // commit() writes synchronously, so the id is stored before it is returned.
        editor.commit();
        return new com.elvovia.ad.internal.DeviceIdentifier(uuid, false);
    }

    /**
     * Converts with the display density and truncates: 10 dp at density 2.75 gives 27.5, returned
     * as 27.
     */
    @Override
    public final int dpToPx(final int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                this.context.getResources().getDisplayMetrics());
    }

    @Override
    public final String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * True only when an active network exists and reports connected; it uses the context passed
     * in, not the stored one.
     */
    @Override
    public final boolean isNetworkConnected(final Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return !(networkInfo == null || !networkInfo.isConnected());
    }

    /**
     * synchronized and rejected on the main thread, since the first call may block on Play
     * services for up to three attempts; compareAndSet keeps whichever identifier was stored
     * first.
     */
    @Override
    public final synchronized com.elvovia.ad.internal.DeviceIdentifier getDeviceIdentifier() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new RuntimeException("UI Thread cannot run this method");
        }
        if (this.cachedInfo.get() == null) {
            final com.elvovia.ad.internal.DeviceIdentifier advertisingIdentifier = this.fetchAdvertisingId();
            final com.elvovia.ad.internal.DeviceIdentifier deviceInfo;
            if (advertisingIdentifier == null) {
                deviceInfo = this.loadOrCreateUuid();
            }
            else {
                deviceInfo = advertisingIdentifier;
            }
            this.cachedInfo.compareAndSet(null, deviceInfo);
        }
        return this.cachedInfo.get();
    }

    @Override
    public final String getAppVersion() {
        // Falls back to "0" when the package info can't be read.
        String result = "0";
        try {
            PackageManager pm = this.context.getPackageManager();
            // A null versionName is returned as null, not "0".
            PackageInfo pInfo = pm.getPackageInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
            result = pInfo.versionName;
        }
        catch (Throwable ignored) {}
        return result;
    }

    /**
     * Empty string without READ_PHONE_STATE or without a TelephonyManager; otherwise the SIM
     * operator name.
     */
    @Override
    public final String getCarrierName() {
        TelephonyManager manager;
        if (this.context.getPackageManager().checkPermission(
                Manifest.permission.READ_PHONE_STATE, this.context.getPackageName())
                == PackageManager.PERMISSION_GRANTED) {
            manager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        else {
            return "";
        }

        if (manager != null) {
            return manager.getSimOperatorName();
        }

        return "";
    }

    /**
     * Wi-Fi is checked first, so when both networks are connected the result is "1"; null when
     * neither is connected or a query throws.
     */
    @Override
    public final String getNetworkType() {
        // Could not detect 4G but detect mobile network only.
        try {
            ConnectivityManager conMgr = (ConnectivityManager) this.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo wifiInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (wifiInfo != null && wifiInfo.isAvailable()
                    && wifiInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                return "1"; // "wifi";
            }
            else if (mobileInfo != null && mobileInfo.isAvailable() &&
                    mobileInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                return "0"; // "carrier_network";
            }
        } catch (Throwable e) {
            // NO-OP Fail safe if missing permissions in manifest or other reasons.
        }
        return null;
    }

    @Override
    public final String getModel() {
        return Build.MODEL;
    }

    @Override
    public final String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * On API 17 and up, getRealSize gives the full display including system decorations; older
     * versions call getRawWidth by reflection and fall back to getWidth if that fails.
     */
    @Override
    public final int getScreenWidth() {
        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point realSize = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(realSize);
            return realSize.x;
        }
        else {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                return (Integer) mGetRawW.invoke(display);
            }
            catch (Exception e) {
                return display.getWidth();
            }
        }
    }

    /**
     * Same scheme as getScreenWidth, for height.
     */
    @Override
    public final int getScreenHeight() {
        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point realSize = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(realSize);
            return realSize.y;
        }
        else {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                return (Integer) mGetRawH.invoke(display);
            }
            catch (Exception e) {
                return display.getHeight();
            }
        }
    }

    /**
     * Uses getSize, the app-usable area, which can be smaller than getScreenWidth by the system
     * bars.
     */
    @Override
    public final int getViewWidth() {
        return getViewSize().x;
    }

    @Override
    public final int getViewHeight() {
        return getViewSize().y;
    }

    private Point getViewSize() {
        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    @Override
    public final int getNavigationBarHeight() {
        // 0 when the system declares no navigation bar height.
        int id = this.context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? this.context.getResources().getDimensionPixelSize(id) : 0;
    }

    @Override
    // fraction (0.0 to 1.0) of current audio volume to max audio volume
    public final double getVolumeRatio() {
        AudioManager audio = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // An Activity context uses its window's volume control stream; an IllegalArgumentException
        // keeps the STREAM_MUSIC values. For example, volume 7 of 15 gives about 0.467.
        if (this.context instanceof Activity) {
            try {
                final Window window = ((Activity) this.context).getWindow();
                final int stream = window.getVolumeControlStream();
                currentVolume = audio.getStreamVolume(stream);
                maxVolume = audio.getStreamMaxVolume(stream);
            }
            catch (IllegalArgumentException ignored) {
                // fallback to default stream music, if unspecified.
            }
        }
        return ((double) currentVolume) / ((double) maxVolume);
    }

    /**
     * Maps portrait and landscape to the Orientation constants; undefined or any other
     * configuration value gives 0.
     */
    @Override
    @Nullable
    public final int getOrientation() {
        Configuration config = this.context.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return Orientation.PORTRAIT;
        }
        else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Orientation.LANDSCAPE;
        }
        else if (config.orientation == Configuration.ORIENTATION_UNDEFINED) {
            return 0;
        }
        else {
            return 0;
        }
    }

    /**
     * Display density scale of the default display, e.g. 2.0 on a 320 dpi screen.
     */
    @Override
    public final float getDensity() {
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    /**
     * Locale.toString form of the default locale, such as "en_US".
     */
    @Override
    public final String getLocale() {
        return Locale.getDefault().toString();
    }
}
