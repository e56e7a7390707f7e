package com.apptimize;

/** End of a load that another process asked for (AppContext.loadUri): the waiting process already got the done event. */
final class LoadUriCallback implements Runnable
{
	private final AppContext owner;

	LoadUriCallback(final AppContext owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		SdkLog.debug(AppContext.logTag, "images loaded for another process: " + this.owner.drawablesByUri.size());
	}
}
