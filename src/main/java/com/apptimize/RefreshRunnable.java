package com.apptimize;

class RefreshRunnable implements Runnable {

    @Override
    public void run() {
        Task.runLoadStoredState(task);
        Task.runEnsureHandler(task);
    }
    final Task task;
    RefreshRunnable(Task task)
    {
        this.task = task;
    }
}
