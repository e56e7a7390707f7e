package com.apptimize;

class DispatchRunnable implements Runnable {
    final EventDispatcher taskQueue;
    final Runnable runnable;

    DispatchRunnable(EventDispatcher taskQueue, Runnable runnable) {
        this.taskQueue = taskQueue;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        Invoker.execute(EventDispatcher.executor, new QueuedRunTask(this));
    }
}
