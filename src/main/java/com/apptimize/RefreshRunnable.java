/*
 * Runs two EventSequencer steps on one sequencer in fixed order: loading stored state, then
 * ensuring the handler.
 */
package com.apptimize;

class RefreshRunnable implements Runnable {

    @Override
    public void run() {
        EventSequencer.runLoadStoredState(task);
        EventSequencer.runEnsureHandler(task);
    }
    final EventSequencer task;
    RefreshRunnable(EventSequencer task)
    {
        this.task = task;
    }
}
