/*
 * Returns a String computed by a ReturnValueTask on the Dispatcher, blocking until that task
 * finishes; if the task stores nothing, the result is null.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class SyncStringSupplier  implements Invocation<String> {
    @Override
    public String invoke() {
        final AtomicReference<String> ref = new AtomicReference<>(null);
        // the task stores its result in ref
        Dispatcher.runAndWait(new ReturnValueTask(this, ref));
        return ref.get();
    }
}
