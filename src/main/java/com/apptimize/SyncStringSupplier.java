package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class SyncStringSupplier  implements Supplier<String> {
    @Override
    public String get() {
        final AtomicReference<String> ref = new AtomicReference<>(null);
        // the task stores its result in ref
        ThreadUtils.runAndWait(new SupplyStringTask(this, ref));
        return ref.get();
    }
}
