/*
 * Scans events in list order with a VariantIdMatcher for one id, and stops at the first match.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Finds a variant by its id (Event.getId). */
final class VariantLookup
{
	private final List<Event> events;

	VariantLookup(final List<Event> events)
	{
		this.events = events;
	}

	Event find(final long id)
	{
		// The matcher stores the hit in found; if no event matches, found stays empty and find
		// returns null.
		final AtomicReference found = new AtomicReference();
		final EventMatcher matcher = new VariantIdMatcher(this, id, found);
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
