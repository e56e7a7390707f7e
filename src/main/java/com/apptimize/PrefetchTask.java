package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Makes sure the loaded images of cacheable schemes are on disk, fetching those that are not (no request waits). */
final class PrefetchTask implements Runnable
{
	private final ImageLoader loader;
	private final List<URI> uris;

	PrefetchTask(final ImageLoader loader, final Set<URI> uris)
	{
		this.loader = loader;
		this.uris = new ArrayList<>(uris);
	}

	@Override
	public void run()
	{
		for (final URI uri : this.uris)
		{
			if (this.loader.hasSupportedScheme(uri) && this.loader.loadFromDisk(uri) == null)
			{
				this.loader.fetchAndDeliver(uri, -1);
			}
		}
	}
}
