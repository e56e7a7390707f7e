package com.apptimize;

import java.net.URI;

/** Loads one image on the loader's executor and delivers it to the request. */
final class ImageLoadTask implements Runnable
{
	private final ImageLoader loader;
	private final URI uri;
	private final int requestId;

	ImageLoadTask(final ImageLoader loader, final URI uri, final int requestId)
	{
		this.loader = loader;
		this.uri = uri;
		this.requestId = requestId;
	}

	@Override
	public void run()
	{
		this.loader.fetchAndDeliver(this.uri, this.requestId);
	}
}
