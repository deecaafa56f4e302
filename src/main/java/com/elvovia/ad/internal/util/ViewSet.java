/*
 * Wraps a set backed by a WeakHashMap, so membership uses equals and hashCode and collected
 * elements disappear without any removal; toList copies the elements still alive.
 */
package com.elvovia.ad.internal.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A set that holds its elements weakly: an element nobody else references drops out. Not
 * synchronized; callers lock.
 */
public final class ViewSet<T> {
    private final Set<T> elements = Collections.newSetFromMap(new WeakHashMap<T, Boolean>());

    public void add(T element) {
        elements.add(element);
    }

    public List<T> toList() {
        return new ArrayList<>(elements);
    }
}
