package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The image URIs that the current request's variants name, each once, in order. */
final class PendingStore
{
	private final Set<URI> uris = new LinkedHashSet<>();

	PendingStore(final ImageCache owner, final ImageAccessMarker marker)
	{
	}

	void add(final URI uri)
	{
		this.uris.add(uri);
	}

	void clear()
	{
		this.uris.clear();
	}

	List<URI> getUris()
	{
		return new ArrayList<>(this.uris);
	}
}
