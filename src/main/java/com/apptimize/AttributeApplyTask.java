/*
 * Stores one attribute update in the session as a variable, doing nothing when the SDK is blocked
 * or has no session.
 */
package com.apptimize;

class AttributeApplyTask implements Runnable
{
	final AttributeUpdateTask update;

	AttributeApplyTask(final AttributeUpdateTask update)
	{
		this.update = update;
	}

	@Override
	public void run()
	{
		if (Apptimize.blocked(AttributeApplyTask.class.getSimpleName()) || Apptimize.core == null)
		{
			return;
		}
		Apptimize.core.putVariable(this.update.attributeName, this.update.value);
	}
}
