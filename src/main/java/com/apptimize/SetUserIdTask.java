/*
 * Passes the queued customer user id to the running session, or does nothing when
 * Apptimize.blocked reports this task's name or no session exists.
 */
package com.apptimize;

class SetUserIdTask implements Runnable
{
	final CustomerUserIdTask task;

	SetUserIdTask(final CustomerUserIdTask task)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		if (Apptimize.blocked(SetUserIdTask.class.getSimpleName()) || Apptimize.core == null)
		{
			return;
		}
		Apptimize.core.setUserId(this.task.customerUserId);
	}
}
