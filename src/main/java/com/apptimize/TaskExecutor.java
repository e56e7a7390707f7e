/*
 * Runs each Runnable on the given ExecutorService inside an ExecutionWrapper that also receives
 * this TaskExecutor.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

public class TaskExecutor {
    private final ExecutorService executor;
    static final String TAG = TaskExecutor.class.getSimpleName();

    public TaskExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable runnable) {
        // The Future from submit is discarded, so an exception escaping the wrapper stays in that
        // Future and is not rethrown.
        executor.submit(new ExecutionWrapper(TaskExecutor.this, runnable));
    }
}
