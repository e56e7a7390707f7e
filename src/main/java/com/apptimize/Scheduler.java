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

    public void schedule(long j) {
        synchronized (this.lock) {
            if (this.cancelled) {
                return;
            }
            if (this.future != null) {
                if (this.future.getDelay(TimeUnit.MILLISECONDS) > j) {
                    this.future.cancel(false);
                } else if (!this.started) {
                    return;
                }
            }
            scheduleRun(j);
        }
    }

    public void scheduleIfEarlier(long j) {
        synchronized (this.lock) {
            if (this.cancelled) {
                return;
            }
            if (this.future != null) {
                if (this.future.getDelay(TimeUnit.MILLISECONDS) < j) {
                    this.future.cancel(false);
                    if (Invoker.flag == 0) {
                        scheduleRun(j);
                        return;
                    }
                }
                if (!this.started) {
                    return;
                }
            }
            scheduleRun(j);
        }
    }

    public void cancel() {
        synchronized (this.lock) {
            this.cancelled = true;
            if (this.future != null) {
                this.future.cancel(false);
                this.future = null;
            }
        }
    }

    private void scheduleRun(long j) {
        this.started = false;
        this.future = this.executor.schedule(new SchedulerTask(this), j, TimeUnit.MILLISECONDS);
    }
}
