/*
 * Manages a pending run of one task on a ScheduledExecutorService, with every change to the future
 * and flags made under lock. schedule and runNow move a pending run earlier, scheduleIfEarlier
 * reacts to a pending run due sooner than asked, and cancel stops everything for good. scheduleRun
 * clears started and passes this scheduler to a new SchedulerTask.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Scheduler {

    private final ScheduledExecutorService executor;

    final Runnable task;

    private boolean cancelled;

    private ScheduledFuture<?> future;
    final Object lock = new Object();

    boolean started = false;

    Scheduler(ScheduledExecutorService scheduledExecutorService, Runnable runnable) {
        this.executor = scheduledExecutorService;
        this.task = runnable;
    }

    public void runNow() {
        schedule(0L);
    }

    public void schedule(long delayMs) {
        synchronized (this.lock) {
            if (this.cancelled) {
                return;
            }
            if (this.future != null) {
                // Example: with a run pending in 500 ms, schedule(200) cancels it and schedules at
                // 200 ms, while schedule(800) returns and keeps the 500 ms run unless started is
                // true.
                if (this.future.getDelay(TimeUnit.MILLISECONDS) > delayMs) {
                    this.future.cancel(false);
                } else if (!this.started) {
                    return;
                }
            }
            scheduleRun(delayMs);
        }
    }

    public void scheduleIfEarlier(long delayMs) {
        synchronized (this.lock) {
            if (this.cancelled) {
                return;
            }
            if (this.future != null) {
                // A pending run due sooner than delayMs is cancelled; if Invoker.flag is zero it
                // is replaced at once by a run at delayMs.
                if (this.future.getDelay(TimeUnit.MILLISECONDS) < delayMs) {
                    this.future.cancel(false);
                    if (Invoker.flag == 0) {
                        scheduleRun(delayMs);
                        return;
                    }
                }
                if (!this.started) {
                    return;
                }
            }
            scheduleRun(delayMs);
        }
    }

    public void cancel() {
        synchronized (this.lock) {
            // Cancellation is permanent, because both schedule methods check this flag first and
            // return.
            this.cancelled = true;
            if (this.future != null) {
                this.future.cancel(false);
                this.future = null;
            }
        }
    }

    private void scheduleRun(long delayMs) {
        this.started = false;
        this.future = this.executor.schedule(new SchedulerTask(this), delayMs, TimeUnit.MILLISECONDS);
    }
}
