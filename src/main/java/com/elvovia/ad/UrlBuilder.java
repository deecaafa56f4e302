/*
 * Every public builder starts from commonParams, which reads the device identifier and details
 * afresh on each call. It then adds its own request entries and hands the map to buildUrl, or
 * straight to encode. The maps are LinkedHashMaps, so the query lists keys in the order they were
 * put, and a later put with an existing key replaces the value in place. Beacon and redirect URLs
 * share beaconParams and differ only in their path.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdCandidate;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdRequestInfo;
import com.elvovia.ad.internal.DeviceIdentifier;
import com.elvovia.ad.internal.LoadedAd;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.beacon.Beacon;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the ad server's URLs and the error report body from the server address, the app id and
 * the device's details. Every URL carries the app and device parameters; values are URL-encoded.
 * Device details are read on the calling thread, which must not be the main thread.
 */
final class UrlBuilder {
    /**
     * Supplies the server address that prefixes every URL and the app id sent as app.
     */
    private final FiveAdConfig settings;
    /**
     * Queried on every build for the identifier and device details; no values are kept in this
     * class.
     */
    private final DeviceInfoProvider deviceInfo;

    UrlBuilder(FiveAdConfig settings, DeviceInfoProvider deviceInfo) {
        this.settings = settings;
        this.deviceInfo = deviceInfo;
    }

    /**
     * The sync request, listing the ads this device holds.
     */
    String buildSyncUrl(Collection<AdId> adIds) {
        Map<String, String> params = commonParams();
        // Ids are joined as campaign_creative, separated by commas. The ads entry is sent even for
        // an empty collection, since encode drops only null values.
        params.put("ads", joinIds(adIds));
        return buildUrl("/sync", params);
    }

    /**
     * The ad check for a slot, listing the cached ads that could be shown in it.
     */
    String buildAdCheckUrl(AdRequestInfo requestInfo, List<AdCandidate> candidates) {
        Map<String, String> params = commonParams();
        putRequest(params, requestInfo);
        List<AdId> adIds = new ArrayList<>();
        for (AdCandidate candidate : candidates) {
            // Only each candidate's ad id is sent, in the order of the candidates list.
            adIds.add(candidate.ad.adId);
        }
        params.put("ads", joinIds(adIds));
        return buildUrl("/adcheck", params);
    }

    /**
     * The error request: a request for a slot that ended with an error.
     */
    String buildErrorUrl(AdRequestInfo requestInfo, @Nullable AdErrorCode error, @Nullable LoadedAd loadedAd, int position) {
        Map<String, String> params = commonParams();
        putRequest(params, requestInfo);
        if (error != null) {
            // The enum constant's name is what goes on the wire, so renaming an AdErrorCode
            // constant changes the value sent.
            params.put("error", error.name());
        }
        if (loadedAd != null) {
            params.put("ad", idString(loadedAd.ad.adId));
        }
        // Always sent, whatever the error and ad, with position as the value of rule.
        params.put("rule", String.valueOf(position));
        return buildUrl("/error", params);
    }

    String buildBeaconUrl(Beacon beacon) {
        return buildUrl("/beacon", beaconParams(beacon));
    }

    /**
     * The click URL: the server records the click and redirects to the ad's destination.
     */
    String buildRedirectUrl(Beacon beacon) {
        return buildUrl("/redirect", beaconParams(beacon));
    }

    String buildErrorReportUrl() {
        // No query string here: the report's parameters travel in the POST body built by
        // buildErrorReportBody.
        return this.settings.serverUrl + "/report";
    }

    /**
     * The error report's POST body: the app and device parameters and the report's own ones, as
     * an URL-encoded form.
     */
    String buildErrorReportBody(Map<String, String> report) {
        Map<String, String> params = commonParams();
        // Added after the common parameters, so a report key equal to a common one, such as os,
        // replaces its value.
        params.putAll(report);
        return encode(params);
    }

    private Map<String, String> beaconParams(Beacon beacon) {
        Map<String, String> params = commonParams();
        putRequest(params, beacon.requestInfo);
        if (beacon.loadedAd != null) {
            params.put("ad", idString(beacon.loadedAd.ad.adId));
        }
        // Enums go out by constant name, and sound is sent as 1 or 0.
        params.put("type", beacon.type.name());
        params.put("mode", beacon.displayMode.name());
        params.put("sound", beacon.sound ? "1" : "0");
        params.put("pos", String.valueOf(beacon.position));
        params.put("vol", String.valueOf(beacon.maxVolume));
        params.put("ts", String.valueOf(beacon.timestamp));
        if (beacon.params != null) {
            // Extra beacon parameters come last and override any earlier key of the same name.
            params.putAll(beacon.params);
        }
        return params;
    }

    private Map<String, String> commonParams() {
        // Read once per build, so uid and lat come from the same identifier.
        DeviceIdentifier id = this.deviceInfo.getDeviceIdentifier();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("app", this.settings.appId);
        params.put("uid", id.id);
        params.put("lat", id.limitTracking ? "1" : "0");
        params.put("os", this.deviceInfo.getOsVersion());
        params.put("av", this.deviceInfo.getAppVersion());
        params.put("model", this.deviceInfo.getModel());
        params.put("mf", this.deviceInfo.getManufacturer());
        params.put("carrier", this.deviceInfo.getCarrierName());
        params.put("net", this.deviceInfo.getNetworkType());
        params.put("locale", this.deviceInfo.getLocale());
        params.put("sw", String.valueOf(this.deviceInfo.getScreenWidth()));
        params.put("sh", String.valueOf(this.deviceInfo.getScreenHeight()));
        return params;
    }

    private static void putRequest(Map<String, String> params, AdRequestInfo requestInfo) {
        params.put("slot", requestInfo.slotId);
        params.put("format", requestInfo.format.name());
    }

    static String idString(AdId adId) {
        // For campaign 12 and creative 3 this gives 12_3.
        return adId.campaignId + "_" + adId.creativeId;
    }

    private static String joinIds(Collection<AdId> adIds) {
        StringBuilder sb = new StringBuilder();
        for (AdId adId : adIds) {
            // Adds a comma only between items, so ids 12_3 and 12_4 give 12_3,12_4.
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(idString(adId));
        }
        return sb.toString();
    }

    private String buildUrl(String path, Map<String, String> params) {
        // serverUrl and path are joined directly, so a trailing slash on serverUrl would double
        // the slash before the path.
        return this.settings.serverUrl + path + "?" + encode(params);
    }

    /**
     * Parameters with a null value are left out.
     */
    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // URLEncoder applies form encoding to both keys and values, so a space becomes +.
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this path is not expected to be reached.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
