/*
 * Runs SDK work so that failures are logged instead of thrown. execute wraps a runnable before
 * handing it to an executor, invoke runs a call and returns a fallback value if it throws, and
 * newThreadPool builds a pool that such work can run on.
 */
package com.apptimize;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs SDK work so that a throw is logged and never reaches the app. */
final class Invoker
{
	private static final String TAG = Invoker.class.getSimpleName();
	static int flag;

	private Invoker()
	{
	}

	static void execute(final Executor executor, final Runnable runnable)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					runnable.run();
				}
				catch (final Throwable t)
				{
					// Catching Throwable also swallows Errors, so no task can end the executor's
					// thread; the log names the runnable's class.
					SdkLog.error(TAG, runnable.getClass().getName(), t);
				}
			}
		});
	}

	static <T> T invoke(final String tag, final T fallback, final Invocation<T> invocation)
	{
		try
		{
			return invocation.invoke();
		}
		catch (final Throwable t)
		{
			SdkLog.error(tag, invocation.getClass().getName(), t);
			return fallback;
		}
	}

	/** A pool whose threads carry the given name and end when idle. */
	static ThreadPoolExecutor newThreadPool(final String name, final ThreadFactory factory,
			final RejectedExecutionHandler policy)
	{
		final ThreadFactory threads = factory != null ? factory : new ThreadFactory()
		{
			@Override
			public Thread newThread(final Runnable runnable)
			{
				final Thread thread = new Thread(runnable, name);
				thread.setDaemon(true);
				return thread;
			}
		};
		// The queue is unbounded, so the pool never grows past four threads and extra tasks wait
		// in the queue; allowCoreThreadTimeOut below lets all four threads end after 30 idle
		// seconds.
		final ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), threads, policy);
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}
}
