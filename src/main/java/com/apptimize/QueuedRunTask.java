/*
 * Runnable that runs its dispatch's runnable on whichever thread runs it.
 */
package com.apptimize;

class QueuedRunTask implements Runnable
{
	final DispatchRunnable dispatch;

	QueuedRunTask(final DispatchRunnable dispatch)
	{
		this.dispatch = dispatch;
	}

	@Override
	public void run()
	{
		this.dispatch.runnable.run();
	}
}
