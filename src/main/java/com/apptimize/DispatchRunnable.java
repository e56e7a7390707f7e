package com.apptimize;

class DispatchRunnable implements Runnable {
    final TaskQueue taskQueue;
    final Runnable runnable;

    DispatchRunnable(TaskQueue taskQueue, Runnable runnable) {
        this.taskQueue = taskQueue;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        Invoker.execute(TaskQueue.executor, new QueuedRunTask(this));
    }
}
