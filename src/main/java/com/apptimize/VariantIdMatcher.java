package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariantIdMatcher extends EventMatcher {
    final long variantId;
    final AtomicReference found;
    final VariantLookup outer;

    VariantIdMatcher(VariantLookup outer, long variantId, AtomicReference found) {
        this.outer = outer;
        this.variantId = variantId;
        this.found = found;
    }

    @Override
    public boolean matches(Event event) {
        if (event.getId() == variantId) {
            found.set(event);
            return true;
        }

        return false;
    }
}
