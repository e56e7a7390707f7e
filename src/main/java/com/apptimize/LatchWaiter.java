package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LatchWaiter implements Runnable {
    final CountDownLatch latch;
    final Task manager;

    LatchWaiter(Task syncManager, CountDownLatch countDownLatch) {
        this.manager = syncManager;
        this.latch = countDownLatch;
    }

    @Override
    public void run() {
        try {
            Task.runLoadStoredState(manager);
            latch.await(1L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
