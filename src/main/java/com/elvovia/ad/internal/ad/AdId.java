/*
 * Identifies an ad by campaign and creative id, with value equality so it can key maps and sets.
 */
package com.elvovia.ad.internal.ad;

public class AdId {
    public int campaignId;
    public int creativeId;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdId)) {
            return false;
        }
        AdId other = (AdId) o;
        return campaignId == other.campaignId && creativeId == other.creativeId;
    }

    @Override
    public int hashCode() {
        // Example: campaign 2 and creative 5 give 31 * 2 + 5 = 67.
        return 31 * campaignId + creativeId;
    }
}
