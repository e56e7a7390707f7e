package com.apptimize;

/** The scheduled run of a Scheduler: marks it started, then runs its task. */
class SchedulerTask implements Runnable
{
	final Scheduler scheduler;

	SchedulerTask(final Scheduler scheduler)
	{
		this.scheduler = scheduler;
	}

	@Override
	public void run()
	{
		synchronized (this.scheduler.lock)
		{
			this.scheduler.started = true;
		}
		this.scheduler.task.run();
	}
}
