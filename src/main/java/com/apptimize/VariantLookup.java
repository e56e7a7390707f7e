package com.apptimize;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Finds a variant by its id. */
final class VariantLookup
{
	private final List<Event> events;

	VariantLookup(final List<Event> events)
	{
		this.events = events;
	}

	Event find(final long variantId)
	{
		final AtomicReference found = new AtomicReference();
		final EventMatcher matcher = new VariantIdMatcher(this, variantId, found);
		for (final Event event : this.events)
		{
			if (matcher.matches(event))
			{
				break;
			}
		}
		return (Event) found.get();
	}
}
