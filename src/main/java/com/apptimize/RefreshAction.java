package com.apptimize;

/** Marks the named test as enrolled. */
class RefreshAction implements Runnable
{
	final IdRefreshTask task;

	RefreshAction(final IdRefreshTask task)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		if (Apptimize.blocked(RefreshAction.class.getSimpleName()) || Apptimize.core == null)
		{
			return;
		}
		Apptimize.core.getStore().markExperimentEnrolled(this.task.id);
	}
}
