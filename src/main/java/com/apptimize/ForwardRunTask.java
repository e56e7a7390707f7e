/*
 * Runnable that runs the runnable held by its ForwardRunnable each time.
 */
package com.apptimize;

class ForwardRunTask implements Runnable
{
	final ForwardRunnable forward;

	ForwardRunTask(final ForwardRunnable forward)
	{
		this.forward = forward;
	}

	@Override
	public void run()
	{
		this.forward.runnable.run();
	}
}
