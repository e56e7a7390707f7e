package com.apptimize;

/** Pauses or resumes the SDK's network traffic. */
class ModeChangeAction implements Runnable
{
	final ModeChangeTask task;

	ModeChangeAction(final ModeChangeTask task)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		final NetworkAvailabilityGate gate = Apptimize.networkGate;
		if (gate != null)
		{
			gate.setPaused(this.task.paused);
		}
	}
}
