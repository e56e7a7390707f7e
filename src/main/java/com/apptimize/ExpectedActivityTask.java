/*
 * Holds the activity that a dispatcher expects. Running it passes an ActivityRunnable wrapping
 * this task to Invoker, to run on the static EventDispatcher executor.
 */
package com.apptimize;

import android.app.Activity;

class ExpectedActivityTask implements Runnable {
    final Activity expectedActivity;
    final EventDispatcher dispatcher;

    ExpectedActivityTask(EventDispatcher dispatcher, Activity activity) {
        this.dispatcher = dispatcher;
        this.expectedActivity = activity;
    }

    @Override
    public void run() {
        Invoker.execute(EventDispatcher.executor, new ActivityRunnable(this));
    }
}
