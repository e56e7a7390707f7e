/*
 * Pairs a dispatcher with a runnable. Running it passes a QueuedRunTask wrapping this pair to
 * Invoker, to run on the static EventDispatcher executor.
 */
package com.apptimize;

class DispatchRunnable implements Runnable {
    final EventDispatcher dispatcher;
    final Runnable runnable;

    DispatchRunnable(EventDispatcher dispatcher, Runnable runnable) {
        this.dispatcher = dispatcher;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        Invoker.execute(EventDispatcher.executor, new QueuedRunTask(this));
    }
}
