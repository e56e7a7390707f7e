package com.apptimize;

/** Facade call: track a goal; the work runs on the SDK thread. */
final class GoalEventTask implements Runnable
{
	final String goalName;

	GoalEventTask(final String goalName)
	{
		this.goalName = goalName;
	}

	@Override
	public void run()
	{
		Dispatcher.post(new GoalRunnable(this));
	}
}
