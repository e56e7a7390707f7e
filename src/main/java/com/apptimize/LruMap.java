/*
 * LinkedHashMap in access order that drops its least recently used entry whenever an insertion
 * pushes the size past maxSize.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruMap<K,V> extends LinkedHashMap<K,V> {
    private final int maxSize;

    public LruMap(int maxSize) {
        super(maxSize, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > maxSize;
    }
}
