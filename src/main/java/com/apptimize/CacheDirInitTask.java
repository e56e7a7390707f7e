package com.apptimize;

/** Makes the image cache directory, off the caller's thread. */
final class CacheDirInitTask implements Runnable
{
	private final ImageLoader loader;

	CacheDirInitTask(final ImageLoader loader)
	{
		this.loader = loader;
	}

	@Override
	public void run()
	{
		this.loader.createCacheDir();
	}
}
