package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Runs a task repeatedly at a fixed delay and keeps the time of its last run. */
class TimedTask
{
	long lastRunMillis;
	private final ScheduledFuture<?> future;

	TimedTask(final ScheduledExecutorService executor, final Runnable runnable, final Long delay)
	{
		this.future = executor.scheduleWithFixedDelay(new TimestampingRunnable(this, runnable), delay, delay,
				TimeUnit.MILLISECONDS);
	}

	void cancel()
	{
		this.future.cancel(false);
	}
}
