/*
 * Defers applying a task's expected activity to its dispatcher until something runs this runnable.
 */
package com.apptimize;

class ActivityRunnable implements Runnable {
    final ExpectedActivityTask task;

    ActivityRunnable(ExpectedActivityTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        EventDispatcher.applyExpectedActivity(task.dispatcher, task.expectedActivity);
    }
}
