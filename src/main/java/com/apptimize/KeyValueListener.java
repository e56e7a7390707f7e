package com.apptimize;

import java.util.Set;

/**
 * Listener notified with a key and its values, or with a key alone.
 */
interface KeyValueListener {
    /**
     * Called with a key and the set of its values.
     */
    void onKeyValues(String key, Set<String> values);

    /**
     * Called with a key alone.
     */
    void onKey(String key);
}
