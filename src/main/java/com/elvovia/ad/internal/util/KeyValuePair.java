/*
 * Immutable pair; of lets the type arguments be inferred, and equality is Object's identity.
 */
package com.elvovia.ad.internal.util;

public final class KeyValuePair<K, V> {
    public final K key;
    public final V value;

    public KeyValuePair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public static <K, V> KeyValuePair<K, V> of(K key, V value) {
        return new KeyValuePair<>(key, value);
    }
}
