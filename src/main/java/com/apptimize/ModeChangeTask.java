/*
 * Runnable carrying a paused flag that hands a ModeChangeAction to the Dispatcher and blocks until
 * that action has run.
 */
package com.apptimize;

final class ModeChangeTask implements Runnable {
    final boolean paused;

    ModeChangeTask (boolean paused) {
        this.paused = paused;
    }

    @Override
    public void run() {
        Dispatcher.runAndWait(new ModeChangeAction(this));
    }
}
