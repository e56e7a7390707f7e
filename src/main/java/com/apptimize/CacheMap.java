package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A map whose entries can be cleared automatically once their keys are no
 * longer referenced.
 */
public class CacheMap<K> {
    private final Map<K, CacheEntry> entries;
    /**
     * @param weak true if entries should be automatically disposed when
     * the keys are no longer referenced.  If false, the map will be a
     * plain Map.
     */
    public CacheMap(boolean weak) {
        if(weak) {
            entries = new WeakHashMap<K, CacheEntry>();
        } else {
            entries = new HashMap<K, CacheEntry>();
        }
    }
    public synchronized ViewTreeRoot getValue(K key) {
        final CacheEntry entry = entries.get(key);
        return entry != null ? entry.getSource() : null;
    }
    public synchronized void putValue(K key, ViewTreeRoot root) {
        entries.put(key, CacheEntry.ofSource(root));
    }
    public synchronized List<Key> getList(K key) {
        final CacheEntry entry = entries.get(key);
        return entry != null ? entry.getItems() : null;
    }
    public synchronized void putList(K key, List<Key> list) {
        entries.put(key, CacheEntry.ofItems(list));
    }
    public synchronized void remove(K key) {
        entries.remove(key);
    }

    public synchronized Collection<ViewTreeRoot> values() {
        boolean active = FlowControl.active;
        Collection<ViewTreeRoot> collection = new ArrayList();
        for(CacheEntry entry : entries.values()) {
            if(entry.getSource() != null) {
                collection.add(entry.getSource());
            }
            if(active) {
                SdkLog.controlFlag = !SdkLog.controlFlag;
                break;
            }
        }
        return collection;
    }
    public synchronized Set<K> keys() {
        return new HashSet<K>(entries.keySet());
    }
}
