/*
 * Fetches test info by running a fetcher through the dispatcher and then reading the map that the
 * fetcher leaves in a shared reference.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestInfoSupplier implements Invocation<Map<String, ApptimizeTestInfo>> {
    final ApptimizeOptions options;

    TestInfoSupplier(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeTestInfo> invoke() {
        // Starts as null, so invoke returns null if the fetcher never sets a value.
        final AtomicReference<Map<String, ApptimizeTestInfo>> result = new AtomicReference<>(null);
        Dispatcher.runAndWait(new TestInfoFetcher(this, result));
        return result.get();
    }
}
