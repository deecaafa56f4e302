/*
 * Ties one ad request to the media config and ad state captured with it, so every later call
 * answers from that same snapshot. Impl hands the slot check to AdFilter with the stored config,
 * which may be null. It builds candidates from the state's playable ads for the request's slot and
 * format.
 */
package com.elvovia.ad.internal;

import android.support.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.media_config.MediaConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * One request against the ad state and media config that were current when it was made.
 */
public interface AdContext {
    @Nullable
    MediaConfig getMediaConfig();

    /** Null when the request's slot may be served, otherwise the reason. */
    @Nullable
    AdErrorCode checkSlot();

    List<AdCandidate> getCandidates(long now);

    final class Impl implements AdContext {
        private final AdRequestInfo request;
        @Nullable
        private final MediaConfig mediaConfig;
        private final AdState state;
        private final AdFilter filter;

        public Impl(AdRequestInfo request, @Nullable MediaConfig mediaConfig, AdState state, AdFilter filter) {
            this.request = request;
            this.mediaConfig = mediaConfig;
            this.state = state;
            this.filter = filter;
        }

        @Override
        @Nullable
        public MediaConfig getMediaConfig() {
            return mediaConfig;
        }

        @Override
        @Nullable
        public AdErrorCode checkSlot() {
            return filter.checkSlot(request.slotId, request.format, mediaConfig);
        }

        @Override
        public List<AdCandidate> getCandidates(long now) {
            // Builds a new list and new AdCandidate wrappers on every call, in the state's order.
            // An empty list means no cached ad is playable at now.
            List<AdCandidate> candidates = new ArrayList<>();
            for (Ad ad : state.getPlayableAds(request.slotId, request.format, now)) {
                candidates.add(new AdCandidate(ad));
            }
            return candidates;
        }
    }
}
