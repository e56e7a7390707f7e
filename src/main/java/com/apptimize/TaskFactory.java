/*
 * Creates timers and scheduled tasks, reads the wall clock and builds session attributes, so
 * callers get these objects from one instance.
 */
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
        // Both delayed and immediate tasks are built on the same scheduledExecutor pool from
        // ThreadPools.
        return new TimedTask(ThreadPools.scheduledExecutor,runnable, delay);
    }

    public Scheduler newTask(Runnable runnable) {
        return new Scheduler(ThreadPools.scheduledExecutor, runnable);
    }

    /** @return the attributes of a new session: its start time */
    public java.util.Map<String, Object> createSessionAttributes() {
        // The map is immutable and holds one entry: sessionStart mapped to the current time in
        // milliseconds since the epoch.
        return java.util.Collections.<String, Object>singletonMap("sessionStart", currentTime());
    }

    public void submitTo(ExecutorService executorService, Runnable runnable) {
        // The Future from submit is dropped, so an exception thrown by the runnable is not seen by
        // this caller.
        executorService.submit(runnable);
    }
}
