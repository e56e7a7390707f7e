package com.apptimize;

class RefreshRunnable implements Runnable {

    @Override
    public void run() {
        SyncManager._access$100(task);
        SyncManager._access$700(task);
    }
    final SyncManager task;
    RefreshRunnable(SyncManager task)
    {
        this.task = task;
    }
}
