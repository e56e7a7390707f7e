package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executor;

/** Runs view work on the main thread and keeps the activity that is in front. */
class EventDispatcher
{
	private static final String TAG = EventDispatcher.class.getSimpleName();
	static boolean controlFlag;
	static final Executor executor = new Executor()
	{
		private final Handler handler = new Handler(Looper.getMainLooper());

		@Override
		public void execute(final Runnable runnable)
		{
			this.handler.post(runnable);
		}
	};

	private Activity activity;
	private Activity expectedActivity;

	/** Runs the task on the main thread. */
	void post(final Runnable runnable)
	{
		Invoker.execute(executor, runnable);
	}

	/** Runs the task on the main thread once the SDK thread's queued work is done. */
	void submit(final Runnable runnable)
	{
		Dispatcher.post(new DispatchRunnable(this, runnable));
	}

	void dispatch(final QueuedEvent<?, ?> event, final DispatchMode mode)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				event.deliver();
			}
		});
	}

	void postForView(final View view, final Runnable runnable)
	{
		view.post(runnable);
	}

	void prepareRead()
	{
		checkThread();
	}

	void prepareWrite()
	{
		checkThread();
	}

	void checkActivity(final Activity activity)
	{
		checkThread();
		if (activity != this.activity)
		{
			SdkLog.debug(TAG, String.valueOf(activity));
		}
	}

	void setActivity(final Activity activity)
	{
		checkThread();
		this.activity = activity;
	}

	void runWithActivity(final ActivityCallback callback)
	{
		checkThread();
		if (this.activity != null)
		{
			callback.onActivity(this.activity);
		}
	}

	/** Marks the activity as coming to the front; it becomes current after the SDK thread's work. */
	void expect(final Activity activity)
	{
		this.expectedActivity = activity;
		Dispatcher.post(new ExpectedActivityTask(this, activity));
	}

	private void onExpected(final Activity activity)
	{
		if (this.expectedActivity == activity)
		{
			this.expectedActivity = null;
			this.activity = activity;
		}
	}

	static void applyExpectedActivity(final EventDispatcher dispatcher, final Activity activity)
	{
		dispatcher.onExpected(activity);
	}

	private static void checkThread()
	{
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			SdkLog.warn(TAG, Thread.currentThread().getName());
		}
	}
}
