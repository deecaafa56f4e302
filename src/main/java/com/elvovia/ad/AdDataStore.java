package com.elvovia.ad;

/**
 * Handed by AdConfig to every ad view, which keeps it; no member of it is read.
 */
final class AdDataStore {
}
