package com.apptimize;

import android.app.Activity;

class ExpectedActivityTask implements Runnable {
    final Activity expectedActivity;
    final TaskQueue taskQueue;

    ExpectedActivityTask(TaskQueue taskQueue, Activity activity) {
        this.taskQueue = taskQueue;
        this.expectedActivity = activity;
    }

    @Override
    public void run() {
        Invoker.execute(TaskQueue.executor, new ActivityRunnable(this));
    }
}
