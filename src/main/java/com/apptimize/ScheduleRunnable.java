/*
 * When run, hands a QueuedTask wrapping this runnable, and with it the imageListener, to the
 * EventDispatcher.
 */
package com.apptimize;

class ScheduleRunnable implements Runnable {

    final EventDispatcher dispatcher;

    final ImageListener imageListener;

    ScheduleRunnable(ImageListener imageListener, EventDispatcher dispatcher) {
        this.imageListener = imageListener;
        this.dispatcher = dispatcher;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.dispatcher.submit(new QueuedTask(this));
    }
}
