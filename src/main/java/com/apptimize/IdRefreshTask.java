package com.apptimize;

final class IdRefreshTask implements Runnable {
    final String id;

    IdRefreshTask(String id) {
        this.id = id;
    }

    @Override
    public void run() {
        Dispatcher.post(new RefreshAction(this));
    }
}
