package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Holds a value for a limited time, then drops it. */
class ReferenceHolder<T>
{
	final AtomicReference<T> current = new AtomicReference<T>(null);
	private final ScheduledExecutorService executor;

	ReferenceHolder(final ScheduledExecutorService executor)
	{
		this.executor = executor;
	}

	void set(final T value, final long keepMillis)
	{
		this.current.set(value);
		this.executor.schedule(new ClearReferenceTask(this), keepMillis, TimeUnit.MILLISECONDS);
	}

	T get()
	{
		return this.current.get();
	}
}
