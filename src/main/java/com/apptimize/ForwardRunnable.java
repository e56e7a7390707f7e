/*
 * Pairs a dispatcher with a runnable. Running it passes a ForwardRunTask wrapping this pair to
 * Invoker, to run on the static Dispatcher executor.
 */
package com.apptimize;

class ForwardRunnable implements Runnable {
    final Dispatcher dispatcher;
    final Runnable runnable;

    ForwardRunnable(Dispatcher dispatcher, Runnable runnable) {
        this.dispatcher = dispatcher;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        Invoker.execute(Dispatcher.executor, new ForwardRunTask(this));
    }
}
