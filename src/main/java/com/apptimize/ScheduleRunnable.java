package com.apptimize;

class ScheduleRunnable implements Runnable {

    final EventDispatcher scheduler;

    final ImageListener imageListener;

    ScheduleRunnable(ImageListener imageListener, EventDispatcher taskQueue) {
        this.imageListener = imageListener;
        this.scheduler = taskQueue;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.scheduler.submit(new QueuedTask(this));
    }
}
