/*
 * One instruction from a sync for the stored ad named by adId.
 */
package com.elvovia.ad.internal.ad;

public class AdCommand {
    public Type type;
    public AdId adId;
    /** Epoch ms, for SET_NEXT_PLAYABLE_TIMESTAMP_MS. */
    public long timestamp;

    public enum Type {
        SET_NEXT_PLAYABLE_TIMESTAMP_MS,
        DELETE
    }
}
