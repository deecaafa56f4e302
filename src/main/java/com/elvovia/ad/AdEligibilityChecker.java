package com.elvovia.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdFilter;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.Ad.AdAssetSet;
import com.elvovia.ad.internal.ad.Ad.AdRenderSlot;
import com.elvovia.ad.internal.ad.AdSize;
import com.elvovia.ad.internal.ad.PlayerType;
import com.elvovia.ad.internal.cache.AdCache;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.MediaSlotConfig;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides whether a slot request may be served and whether a given ad fits it. Covers slot config,
 * the condition tree, required assets, time windows, slot lists and impression caps.
 */
class AdEligibilityChecker implements AdFilter {
    private static final String TAG = AdEligibilityChecker.class.toString();

    private final Context context;
    private final FiveAdConfig config;
    private final Random random;
    private final AdCache resourceCache;
    private final AdPool impressionCounter;

    /**
     * A String is a package name and counts as true when that app is installed. A JSONObject is
     * {"op": n|a|o, "v": [...]}. Anything else is false. For example,
     * {"op":"a","v":[A,{"op":"n","v":[B]}]} holds when A is installed and B is not.
     */
    private boolean evaluateCondition(Object spec) {
        if (spec instanceof String) {
            // if the spec is a string, the returned boolean value
            // indicates if the app is installed on the user's device.
            String id = spec.toString();
            try {
                // A missing package throws NameNotFoundException, which maps to false.
                context.getPackageManager().getApplicationInfo(
                        id, PackageManager.GET_META_DATA);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        if (spec instanceof JSONObject) {
            // op: the operator to be used. (n: not, a: and, o: or)
            // v: operands.
            try {
                JSONObject data = (JSONObject) spec;
                String op = data.getString("op");
                JSONArray params = data.getJSONArray("v");
                if (op.equals("n")) {
                    if (params.length() != 1) {
                        throw new JSONException("not operator should take exact one param.");
                    }
                    // Nesting depth of the tree sets the recursion depth.
                    return !evaluateCondition(params.get(0));
                }
                if (op.equals("a")) {
                    // An empty "a" list is true, and an empty "o" list below is false.
                    for (int i = 0; i < params.length(); i++) {
                        if (!evaluateCondition(params.get(i))) {
                            return false;
                        }
                    }
                    return true;
                }
                if (op.equals("o")) {
                    for (int i = 0; i < params.length(); i++) {
                        if (evaluateCondition(params.get(i))) {
                            return true;
                        }
                    }
                    return false;
                }

                throw new JSONException("unsupported operator: " + op);
            } catch (JSONException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * The slot's asset set must exist and carry the sub-config for the format. Some formats also
     * limit the ad size type, and formats not listed pass.
     */
    private static boolean hasRequiredAssets(Ad ad, final FiveAdFormat format, final String slotId) {
        AdSize adSize = ad.adSize;
        AdAssetSet assetSet = Ad.findAssetSet(ad, slotId);
        if (assetSet == null) {
            return false;
        }
        switch (format) {
            case BOUNCE:
                if (assetSet.bounce == null) {
                    return false;
                }
                if (adSize.type != AdSize.AdSizeType.W320_H180 &&
                        adSize.type != AdSize.AdSizeType.W640_H360 &&
                        adSize.type != AdSize.AdSizeType.W300_H250 &&
                        adSize.type != AdSize.AdSizeType.W600_H500) {
                    return false;
                }
                break;
            case INTERSTITIAL_LANDSCAPE:
                if (assetSet.landscape == null) {
                    return false;
                }
                if (adSize.type != AdSize.AdSizeType.W320_H180 &&
                        adSize.type != AdSize.AdSizeType.W640_H360 &&
                        adSize.type != AdSize.AdSizeType.W300_H250 &&
                        adSize.type != AdSize.AdSizeType.W600_H500) {
                    return false;
                }
                break;
            case INTERSTITIAL_PORTRAIT:
                if (assetSet.portrait == null) {
                    return false;
                }
                // Variable-size portrait ads additionally need a back image.
                if (ad.adSize.isVariableSize() && assetSet.portrait.backImage == null) {
                    return false;
                }
                if (adSize.type == AdSize.AdSizeType.FREE_SIZE) {
                    return false;
                }
                break;
            case IN_FEED:
                if (assetSet.inFeed == null) {
                    return false;
                }
                if (adSize.type == AdSize.AdSizeType.FREE_SIZE) {
                    return false;
                }
                break;
            case W320_H180:
                if (assetSet.w320h180 == null) {
                    return false;
                }
                if (adSize.type != AdSize.AdSizeType.W320_H180 &&
                        adSize.type != AdSize.AdSizeType.W640_H360) {
                    return false;
                }
                break;
            case W300_H250:
                if (assetSet.w300h250 == null) {
                    return false;
                }
                if (adSize.type != AdSize.AdSizeType.W300_H250 &&
                        adSize.type != AdSize.AdSizeType.W600_H500) {
                    return false;
                }
                break;
            case CUSTOM_LAYOUT:
                if (assetSet.customLayout == null) {
                    return false;
                }
                break;
            case VIDEO_REWARD:
                if (assetSet.videoReward == null) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    AdEligibilityChecker(
            final Context context, final FiveAdConfig config, final Random random,
            final AdCache resourceCache, final AdPool impressionCounter) {
        this.context = context;
        this.config = config;
        this.random = random;
        this.resourceCache = resourceCache;
        this.impressionCounter = impressionCounter;
    }

    /**
     * Only an ad with a viewability partner depends on the bridge reporting INITIALIZED.
     */
    private static boolean isViewabilityReady(final Ad ad) {
        // An ad without viewability config, or without a partner, is allowed.
        // Otherwise the partner status has to match.
        if (ad.viewability == null) {
            return true;
        }
        return ad.viewability.partnerId == null ||
                MoatBridge.getStatus() == MoatStatus.INITIALIZED;
    }

    /**
     * Returns null when the slot may be served, otherwise the reason. The first slot matching both
     * id and format is used.
     */
    @Override
    @Nullable
    public final AdErrorCode checkSlot(
            final String slotId, final FiveAdFormat format,
            final MediaConfig mediaConfig) {
        if (mediaConfig == null) {
            return AdErrorCode.EMPTY_MEDIA_CONFIG;
        }
        // the slot id have to be found in the `slots`
        MediaSlotConfig spec = null;
        for (MediaSlotConfig s : mediaConfig.slots) {
            if (s.formats.contains(format) && s.slotId.equals(slotId)) {
                spec = s;
                break;
            }
        }
        if (spec == null) {
            return AdErrorCode.BAD_SLOT_ID;
        }
        // suppressRate acts as a probability. 0.25 suppresses about one request in four, 0 never
        // suppresses, and 1 or more always does, since nextDouble() is in [0, 1).
        if (this.random.nextDouble() < spec.suppressRate) {
            return AdErrorCode.SUPPRESSED;
        }
        return null;
    }

    @Override
    public final boolean isLive(Ad ad, long unixTimeMillis) {
        if (ad.startTime < unixTimeMillis) {
            return false;
        }
        // if non-null eligibility condition is set, we need to
        // determine the eligibility based on that as well.
        if (ad.eligibilityCondition != null &&
                !this.evaluateCondition(ad.eligibilityCondition)) {
            return false;
        }
        // the ad is live only if some render slot refers to one of its asset sets.
        boolean requiresAssets = false;
        // An ad with no asset sets, or with no render slots, is never live.
        for (AdAssetSet assets : ad.assetSets) {
            for (AdRenderSlot rs : ad.renderSlots) {
                if (rs.assetId == assets.id) {
                    requiresAssets = true;
                    break;
                }
            }
            if (requiresAssets) {
                break;
            }
        }
        return requiresAssets;
    }

    /**
     * Checks the eligibility condition, the viewability partner and the asset set
     * for the requested slot and format.
     */
    @Override
    public final boolean isEligible(
            Ad ad, final String slotId, final FiveAdFormat format) {
        // if non-null eligibility condition is set, we need to
        // determine the eligibility based on that as well.
        if (ad.eligibilityCondition != null &&
                !this.evaluateCondition(ad.eligibilityCondition)) {
            return false;
        }
        if (!isViewabilityReady(ad)) {
            return false;
        }
        AdAssetSet assetSet = Ad.findAssetSet(ad, slotId);
        if (assetSet == null) {
            return false;
        }
        if (!hasRequiredAssets(ad, format, slotId)) {
            return false;
        }

        return true;
    }

    /** Check if an ad is eligible at a particular point of time.
     *
     * @param ad the ad in question
     * @param slotId the slot that the ad is probably rendered in
     * @param currentTime the moment in time to check
     */
    @Override
    public final boolean isEligibleAt(Ad ad, final String slotId,
                          final FiveAdFormat format, final long currentTime) {
        // Liveness comes first, then cache readiness for full-cache movies, then the static checks
        // in isEligible().
        if (!isLive(ad, currentTime)) {
            return false;
        }
        // a full-cache movie has to be cached already.
        if (ad.creativeType == CreativeType.MOVIE &&
                ad.playerType == PlayerType.FULL_CACHE_PLAYER &&
                !this.resourceCache.getEntry(ad.movieResource).isReady()) {
            return false;
        }
        if (!isEligible(ad, slotId, format)) {
            return false;
        }
        return true;
    }

    /** Check if an ad is eligible at a particular point of time.
     *
     * @param ad the ad in question
     * @param slotId the slot that the ad is probably rendered in
     * @param currentTime must not be later than expectedCheckTime
     * @param expectedCheckTime the moment in time to check
     */
    @Override
    public final boolean isEligibleAtTime(
            Ad ad, final String slotId, final FiveAdFormat format,
            final long currentTime, final long expectedCheckTime) {
        if (!isEligible(ad, slotId, format)) {
            return false;
        }
        if (ad.startTime < expectedCheckTime) {
            return false;
        }
        // if windows are listed, expectedCheckTime has to fall inside one of them.
        if (ad.blackoutWindows != null && ad.blackoutWindows.size() > 0) {
            boolean found = false;
            for (Ad.DisplayWindow window : ad.blackoutWindows) {
                if (window.startMillis <= expectedCheckTime &&
                        expectedCheckTime < window.endMillis) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        // The format must also be enabled in the app's FiveAdConfig.
        if (!this.config.formats.contains(format)) {
            return false;
        }
        // Exclusion is checked before inclusion. A null list places no restriction.
        if (ad.excludedSlots != null && ad.excludedSlots.contains(slotId)) {
            return false;
        }
        if (ad.includedSlots != null && !ad.includedSlots.contains(slotId)) {
            return false;
        }
        // With maxImpressions 3, the ad stops qualifying once the count reaches 3. A cap of 0
        // always rejects.
        if (this.impressionCounter.getImpressionCount(ad) >= ad.maxImpressions) {
            return false;
        }
        // currentTime must not be later than expectedCheckTime, otherwise the ad is rejected.
        if (currentTime > expectedCheckTime) {
            return false;
        }

        return true;
    }
}
