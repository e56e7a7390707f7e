package com.apptimize;

final class ModeChangeTask implements Runnable {
    final boolean mode;

    ModeChangeTask (boolean mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        Dispatcher.runAndWait(new ModeChangeAction(this));
    }
}
