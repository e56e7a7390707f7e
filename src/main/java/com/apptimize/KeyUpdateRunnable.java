package com.apptimize;

final class KeyUpdateRunnable implements Runnable
{
	private final Task task;
	private final String key;

	KeyUpdateRunnable(final Task task, final String key)
	{
		this.task = task;
		this.key = key;
	}

	@Override
	public void run()
	{
		Task.runUpdateKey(this.task, this.key);
	}
}
