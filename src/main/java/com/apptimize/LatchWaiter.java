/*
 * Runnable that asks the sequencer to load its stored state, then blocks for at most one second on
 * the latch; a timeout is ignored.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LatchWaiter implements Runnable {
    final CountDownLatch latch;
    final EventSequencer manager;

    LatchWaiter(EventSequencer manager, CountDownLatch latch) {
        this.manager = manager;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            EventSequencer.runLoadStoredState(manager);
            latch.await(1L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so code further up the thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }
}
