package com.apptimize;

/** Marks the named test as enrolled. */
class MarkEnrolledTask implements Runnable
{
	final MarkEnrolledCall task;

	MarkEnrolledTask(final MarkEnrolledCall task)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		// Returns without marking anything when Apptimize.blocked reports this task's name, or
		// when no core exists yet.
		if (Apptimize.blocked(MarkEnrolledTask.class.getSimpleName()) || Apptimize.core == null)
		{
			return;
		}
		Apptimize.core.getStore().markExperimentEnrolled(this.task.id);
	}
}
