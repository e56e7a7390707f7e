package com.apptimize;

import java.util.Timer;
import java.util.concurrent.ExecutorService;

public class TaskFactory {
    public Timer newTimer() {
        return new Timer();
    }

    public long currentTime() {
        return System.currentTimeMillis();
    }

    public TimedTask scheduleDelayed(Runnable runnable, Long delay) {
        TimedTask task = new TimedTask(ExecutorHolder.scheduledExecutor,runnable, delay);
        return task;
    }

    public DelayedRunner newTask(Runnable runnable) {
        DelayedRunner task = new DelayedRunner(ExecutorHolder.scheduledExecutor, runnable);
        return task;
    }

    public void submitTo(ExecutorService executorService, Runnable runnable) {
        executorService.submit(runnable);
    }
}
