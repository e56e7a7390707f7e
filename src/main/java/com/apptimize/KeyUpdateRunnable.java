package com.apptimize;

final class KeyUpdateRunnable implements Runnable
{
	private final EventSequencer task;
	private final String key;

	KeyUpdateRunnable(final EventSequencer task, final String key)
	{
		this.task = task;
		this.key = key;
	}

	@Override
	public void run()
	{
		EventSequencer.runUpdateKey(this.task, this.key);
	}
}
