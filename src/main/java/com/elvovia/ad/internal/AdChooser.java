/*
 * Decides locally which cached ad a request shows. A slot error from the context is returned
 * first, then an empty candidate list fails with NO_FILL; otherwise one candidate is picked
 * uniformly.
 */
package com.elvovia.ad.internal;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.util.ValueFuture;

import java.util.List;
import java.util.Random;

/**
 * Picks the ad to show locally: one of the request's candidates at random, once its slot passes.
 */
public final class AdChooser {
    private final Random random = new Random();

    public ValueFuture<Ad> choose(AdContext context, long now) {
        AdErrorCode slotError = context.checkSlot();
        if (slotError != null) {
            return ValueFuture.failure(slotError);
        }
        List<AdCandidate> candidates = context.getCandidates(now);
        if (candidates.isEmpty()) {
            return ValueFuture.failure(AdErrorCode.NO_FILL);
        }
        // nextInt(size) gives every index an equal chance: with 3 candidates, the index is 0, 1 or
        // 2.
        return ValueFuture.success(candidates.get(random.nextInt(candidates.size())).ad);
    }
}
