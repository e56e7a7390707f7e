/*
 * Holds process-wide executors created when the class loads: a single-thread scheduler, a
 * single-thread executor, and an Invoker-built pool tagged with this class's simple name that uses
 * RejectPolicy for rejected tasks.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPools {
    public static final String tag = ThreadPools.class.getSimpleName();

    public static final ScheduledExecutorService scheduledExecutor
            = Executors.newSingleThreadScheduledExecutor();

    public static final ExecutorService executor
            = Executors.newSingleThreadExecutor();

    public static final ThreadPoolExecutor threadPoolExecutor = Invoker.newThreadPool(
            tag, null, new RejectPolicy());

}
