/*
 * Runnable that, when run, posts the wrapped runnable to the shared Dispatcher instead of running
 * it directly.
 */
package com.apptimize;

final class ForwardingRunnable implements Runnable {
    final Runnable runnable;

    ForwardingRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        Dispatcher.instance.post(runnable);
    }
}
