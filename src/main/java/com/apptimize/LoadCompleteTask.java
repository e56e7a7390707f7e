package com.apptimize;

import java.util.List;

/** Runs the continuations of a request once all its images are in. */
final class LoadCompleteTask implements Runnable
{
	private final ImageCache owner;
	private final int requestId;

	LoadCompleteTask(final ImageCache owner, final int requestId)
	{
		this.owner = owner;
		this.requestId = requestId;
	}

	@Override
	public void run()
	{
		final List<Runnable> callbacks = this.owner.pendingCallbacks.remove(this.requestId);
		if (callbacks != null)
		{
			for (final Runnable callback : callbacks)
			{
				callback.run();
			}
		}
	}
}
