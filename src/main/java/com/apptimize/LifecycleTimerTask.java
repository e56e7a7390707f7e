package com.apptimize;

/** Runs when the background delay has passed: the app is in the background unless an activity came back. */
final class LifecycleTimerTask implements Runnable
{
	private final LifecycleTracker tracker;

	LifecycleTimerTask(final LifecycleTracker tracker)
	{
		this.tracker = tracker;
	}

	@Override
	public void run()
	{
		this.tracker.notifyBackground();
	}
}
