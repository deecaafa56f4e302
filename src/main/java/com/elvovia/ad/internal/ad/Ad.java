/*
 * Models one ad parsed by reflection, with nested types for slots, layouts, buttons and beacons. A
 * slot id resolves in two steps: through renderSlots to an asset id, then to the matching entry of
 * assetSets. The instance methods answer from parsed fields and from auxResources. They tell
 * whether a cache file belongs to this ad, and which server beacon and URLs belong to a play-time
 * beacon.
 */
package com.elvovia.ad.internal.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.ad.beacon.AdBeacon;
import com.elvovia.ad.internal.ad.beacon.BeaconEntry;
import com.elvovia.ad.internal.ad.beacon.BeaconInfo;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.format_config.AdData;
import com.elvovia.ad.internal.ad.format_config.CustomLayoutAdData;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.cache.CacheEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One ad as the server describes it (see internal/PROTOCOL.md). Transient fields are not part of
 * the server's JSON: ResponseParser fills them.
 */
public class Ad {
    /**
     * AdId compares by campaign and creative, so two parses of the same ad are equal.
     */
    public AdId adId;
    public AdSize adSize;
    public CreativeType creativeType;
    @Nullable public PlayerType playerType;
    /**
     * Kept out of auxResources by ResponseParser and checked separately by usesCacheFile.
     */
    @Nullable public AdResource movieResource;
    @Nullable public AdResource imageResource;
    /** Length of the movie in ms. */
    public int duration;
    public String title;
    @Nullable public String appUrl;
    public RedirectType redirectType;
    @Nullable public AutoCloseMode autoCloseMode;
    @Nullable public TimingMode timingMode;
    /** Epoch ms; the ad is live while this is not earlier than the current time. */
    public long startTime;
    /** A package name (String) or a condition tree (JSONObject), see AdEligibilityChecker. */
    @Nullable public Object eligibilityCondition;
    public List<AdAssetSet> assetSets;
    public List<AdRenderSlot> renderSlots;
    /** When listed, the ad may be shown only inside one of these windows. */
    @Nullable public List<DisplayWindow> blackoutWindows;
    @Nullable public List<String> excludedSlots;
    @Nullable public List<String> includedSlots;
    public int maxImpressions;
    @Nullable public Viewability viewability;
    @Nullable public Measurement measurement;
    public Impression impression;
    public Impression viewableImpression;
    @Nullable public List<BeaconEntry> urlBeacons;
    @Nullable public List<PlayTimeBeacon> playTimeBeacons;

    /** Every resource of the ad other than the movie. */
    public transient List<AdResource> auxResources = new ArrayList<>();
    /** The ad's JSON as received, for the store. */
    public transient String json;

    /**
     * Returns the set named by the first slot whose slotId matches and whose assetId exists. A
     * slot naming a missing id is passed over, and later slots with the same id are tried.
     * Example: slot "a" with assetId 2 and sets with ids 1 and 2 gives the set with id 2. Returns
     * null when nothing resolves.
     */
    @Nullable
    public static AdAssetSet findAssetSet(Ad ad, String slotId) {
        for (AdRenderSlot slot : ad.renderSlots) {
            // Each slot's slotId must be non-null, since equals is called on it.
            if (slot.slotId.equals(slotId)) {
                for (AdAssetSet assetSet : ad.assetSets) {
                    if (assetSet.id == slot.assetId) {
                        return assetSet;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Null both when no set resolves and when the set has no fullScreenLayout, so a caller cannot
     * tell these apart.
     */
    @Nullable
    public static FullScreenConfig findConfig(Ad ad, String slotId) {
        AdAssetSet assetSet = findAssetSet(ad, slotId);
        return assetSet == null ? null : assetSet.fullScreenLayout;
    }

    /**
     * Matches by file name: an entry belongs to the ad when its fileName equals the movie's name
     * or any auxiliary resource's name. An Ad not built by ResponseParser keeps an empty
     * auxResources, so only its movie is checked.
     */
    public boolean usesCacheFile(CacheEntry entry) {
        if (movieResource != null && movieResource.name.equals(entry.fileName)) {
            return true;
        }
        for (AdResource resource : auxResources) {
            if (resource.name.equals(entry.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list of the beacons in declared order, empty when there are none, so callers
     * may change it without touching the ad.
     */
    @NonNull
    public List<AdBeacon> getPlayTimeBeacons() {
        List<AdBeacon> beacons = new ArrayList<>();
        if (playTimeBeacons != null) {
            for (PlayTimeBeacon b : playTimeBeacons) {
                beacons.add(b.beacon);
            }
        }
        return beacons;
    }

    /**
     * Looks up by identity, not value: the argument must be a beacon object from this ad, such as
     * one from getPlayTimeBeacons. An equal-valued AdBeacon from elsewhere finds nothing.
     */
    @Nullable
    private PlayTimeBeacon findPlayTimeBeacon(AdBeacon beacon) {
        if (playTimeBeacons != null) {
            for (PlayTimeBeacon b : playTimeBeacons) {
                if (b.beacon == beacon) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Null both for an unknown beacon and for a play-time beacon without a server beacon.
     */
    @Nullable
    public BeaconInfo getBeaconInfo(AdBeacon beacon) {
        PlayTimeBeacon b = findPlayTimeBeacon(beacon);
        return b == null ? null : b.info;
    }

    /**
     * Never null. An unknown beacon or an entry without URLs gives the immutable empty list, which
     * must not be modified; otherwise the ad's own list is returned.
     */
    @NonNull
    public List<BeaconEntry> getBeaconEntries(AdBeacon beacon) {
        PlayTimeBeacon b = findPlayTimeBeacon(beacon);
        return b == null || b.urls == null ? Collections.<BeaconEntry>emptyList() : b.urls;
    }

    /** What one slot shows: the asset set with id assetId. */
    public static class AdRenderSlot {
        public String slotId;
        public int assetId;
    }

    public static class DisplayWindow {
        public long startMillis;
        public long endMillis;
    }

    public enum SoundSetting {
        UNSPECIFIED,
        ENABLED,
        DISABLED
    }

    public static class Viewability {
        @Nullable public String partnerId;
    }

    public static class Measurement {
        @Nullable public TrackingConfig trackingConfig;
    }

    /** Viewability tracking through MoatBridge. */
    public static class TrackingConfig {
        public String partnerCode;
        public List<TrackingParam> params;
        public AdTiming timing;
    }

    public static class TrackingParam {
        public String key;
        public String value;
    }

    public enum AdTiming {
        OnLoad,
        Impression
    }

    /**
     * Its AdBeacon's thresholdMs and minRatio decide when impression or viewableImpression fires.
     */
    public static class Impression {
        public AdBeacon beacon;
    }

    /** A beacon bound to play time: the server beacon (if info is set) and the URLs to send. */
    public static class PlayTimeBeacon {
        public AdBeacon beacon;
        @Nullable public BeaconInfo info;
        @Nullable public List<BeaconEntry> urls;
    }

    /** The resources and settings one slot uses for this ad, per format. */
    public static class AdAssetSet {
        /**
         * Matched against AdRenderSlot.assetId by findAssetSet.
         */
        public int id;
        /**
         * One optional settings entry per format; null means this set gives no settings for that
         * format.
         */
        @Nullable public FormatSettings bounce;
        @Nullable public FormatSettings landscape;
        @Nullable public FormatSettings portrait;
        @Nullable public FormatSettings inFeed;
        @Nullable public FormatSettings w320h180;
        @Nullable public FormatSettings w300h250;
        @Nullable public FormatSettings videoReward;
        @Nullable public CustomLayout customLayout;
        /**
         * What findConfig returns for slots that resolve to this set.
         */
        @Nullable public FullScreenConfig fullScreenLayout;
        @Nullable public ReplayConfig replayConfig;

        public static class FormatSettings {
            @Nullable public CloseButtonConfig closeButtonConfig;
            /** Background behind a variable-size ad. */
            @Nullable public AdResource backImage;
            @Nullable public ImageLayout imageLayout;
            /** HTML end card. */
            @Nullable public FormatConfig endCard;
            @Nullable public DialogSettings dialog;
        }

        public static class ReplayConfig {
            public ReplayBehavior behavior;
        }

        public enum ReplayBehavior {
            NONE,
            REPLAY_WITH_BEACON,
            REPLAY_WITHOUT_BEACON
        }

        /** Corner buttons; a null visibility hides the button. Sizes are fractions of the width. */
        public static class CloseButtonConfig {
            @Nullable public ButtonVisibility topLeftVisibility;
            @Nullable public ButtonVisibility topRightVisibility;
            @Nullable public ButtonVisibility bottomRightVisibility;
            /**
             * A fraction of the width: 0.1 on a width of 320 gives 32.
             */
            public double topLeftSize;
            public double topRightSize;
            public double bottomRightSize;
        }

        public enum ButtonVisibility {
            ALL_TIME,
            BEFORE_VIEW_THROUGH,
            AFTER_VIEW_THROUGH
        }

        public enum ButtonPosition {
            TOP_LEFT,
            TOP_RIGHT,
            BOTTOM_RIGHT
        }

        /** Where the image and its click area sit, in ad-size units. */
        public static class ImageLayout {
            @Nullable public Rect imageRect;
            public Rect clickRect;

            /**
             * Boxed fields stay null when their key is missing, where int fields would read as 0.
             */
            public static class Rect {
                public Integer left;
                public Integer top;
                public Integer width;
                public Integer height;
            }
        }

        public static class DialogSettings {
            public String title;
            public String message;
            @Nullable public String positiveButtonText;
            @Nullable public String negativeButtonText;
        }
    }

    /**
     * Full-screen presentation for a slot: the layout while playing, the layout at the end, and
     * sound handling on entering and leaving.
     */
    public static class FullScreenConfig {
        public MainLayout mainLayout;
        public EndLayout endLayout;
        public OpenConfig open;
        public CloseConfig close;
        public String backgroundColor;

        public static class MainLayout {
            /**
             * type tells which of buttonPlacement or customLayout applies; the other may be null.
             */
            public MainLayoutType type;
            @Nullable public AdData buttonPlacement;
            @Nullable public CustomLayoutAdData customLayout;
        }

        public enum MainLayoutType {
            BUTTON_PLACEMENT_CONFIG,
            CUSTOM_LAYOUT_CONFIG
        }

        public static class EndLayout {
            /**
             * type tells which of callToAction or customLayout applies; the other may be null.
             */
            public EndLayoutType type;
            @Nullable public AdData callToAction;
            @Nullable public CustomLayoutAdData customLayout;
        }

        public enum EndLayoutType {
            CALL_TO_ACTION,
            EXIT_FULL_SCREEN,
            REPLAY,
            CUSTOM_LAYOUT
        }

        public static class OpenConfig {
            public boolean resume;
            public SoundAction sound;
        }

        public static class CloseConfig {
            public SoundAction sound;
        }

        public enum SoundAction {
            ENABLE,
            DISABLE,
            CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN
        }
    }
}
