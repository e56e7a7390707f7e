/*
 * Matches an event whose id equals a fixed id and records that event in a shared reference, so the
 * caller can read it after matching.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariantIdMatcher extends EventMatcher {
    final long id;
    final AtomicReference found;
    final VariantLookup outer;

    VariantIdMatcher(VariantLookup outer, long id, AtomicReference found) {
        this.outer = outer;
        this.id = id;
        this.found = found;
    }

    @Override
    public boolean matches(Event event) {
        if (event.getId() == id) {
            // The reference holds the latest match, so a later event with the same id replaces an
            // earlier one.
            found.set(event);
            return true;
        }

        return false;
    }
}
