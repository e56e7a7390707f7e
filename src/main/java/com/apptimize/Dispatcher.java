package com.apptimize;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

/** The SDK's own thread: facade calls hand their work to it. */
class Dispatcher
{
	private static final String TAG = Dispatcher.class.getSimpleName();
	static final Dispatcher instance = new Dispatcher();
	private static volatile Thread thread;
	static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(final Runnable runnable)
		{
			final Thread created = new Thread(runnable, TAG);
			created.setDaemon(true);
			thread = created;
			return created;
		}
	});

	/** Queues the task on the SDK thread. */
	static void post(final Runnable runnable)
	{
		new ForwardRunnable(instance, runnable).run();
	}

	static boolean isSdkThread()
	{
		return Thread.currentThread() == thread;
	}

	/** Runs the task on the SDK thread and blocks until it is done; inline when already there. */
	static void runAndWait(final Runnable runnable)
	{
		if (isSdkThread())
		{
			runnable.run();
			return;
		}
		final FutureTask<Void> task = new FutureTask<Void>(runnable, null);
		post(task);
		try
		{
			task.get();
		}
		catch (final InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (final ExecutionException e)
		{
			SdkLog.error(TAG, runnable.getClass().getName(), e.getCause());
		}
	}
}
