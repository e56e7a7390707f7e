/*
 * Carries options and a trigger reason. When run, it posts a MetaDataUpdateTask built from this
 * object to the Dispatcher, which reads both fields from it.
 */
package com.apptimize;

final class CallbackRunnable implements Runnable {
    final ApptimizeOptions options;
    final TriggerReason reason;

    CallbackRunnable(ApptimizeOptions options, TriggerReason reason) {
        this.options = options;
        this.reason = reason;
    }

    @Override
    public void run() {
        Dispatcher.post(new MetaDataUpdateTask(this));
    }
}
