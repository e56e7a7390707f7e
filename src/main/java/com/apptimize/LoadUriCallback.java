package com.apptimize;

/** End of a load that another process asked for (ImageCache.loadUri): the waiting process already got the done event. */
final class LoadUriCallback implements Runnable
{
	private final ImageCache owner;

	LoadUriCallback(final ImageCache owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		SdkLog.debug(ImageCache.logTag, "images loaded for another process: " + this.owner.drawablesByUri.size());
	}
}
