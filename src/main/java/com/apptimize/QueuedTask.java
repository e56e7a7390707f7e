package com.apptimize;

/** Tells the editor connection that the views changed. */
class QueuedTask implements Runnable
{
	final ScheduleRunnable schedule;

	QueuedTask(final ScheduleRunnable schedule)
	{
		this.schedule = schedule;
	}

	@Override
	public void run()
	{
		this.schedule.imageListener.markDirty();
	}
}
