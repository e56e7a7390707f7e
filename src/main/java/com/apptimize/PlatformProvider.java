package com.apptimize;

/** Preprocessor that holds new metadata back until the platform data targeting reads is available. */
final class PlatformProvider implements Preprocessor
{
	private final PlatformInfo platformInfo;

	PlatformProvider(final PlatformInfo platformInfo)
	{
		this.platformInfo = platformInfo;
	}

	@Override
	public void schedule(final ImageRequest request, final Runnable task)
	{
		// reading the data here makes the platform lookups happen before the walk
		this.platformInfo.getPlatformData();
		task.run();
	}

	@Override
	public void scheduleDelayed(final ImageRequest request, final Runnable task)
	{
		this.schedule(request, task);
	}
}
