package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * The forced-variant (QA) state of the decision walk: which variants are forced, and whether the variant being
 * walked is one of them or belongs to an experiment that has a forced variant.
 */
final class RuleSet
{
	private final Set<Long> forcedIds;
	private final Set<String> forcedNames = new HashSet<>();
	private Event current;

	RuleSet(final Set<Long> forcedIds, final Iterable<Event> events)
	{
		this.forcedIds = forcedIds == null ? new HashSet<Long>() : new HashSet<>(forcedIds);
		for (final Event event : events)
		{
			if (this.forcedIds.contains(event.getId()))
			{
				this.forcedNames.add(event.getTitle());
			}
		}
	}

	/** Sets the variant the walk is in. */
	void setCurrent(final Event event)
	{
		this.current = event;
	}

	/** @return whether any variant is forced */
	boolean isActive()
	{
		return !this.forcedIds.isEmpty();
	}

	/** @return whether the current variant is forced */
	boolean isForced()
	{
		return this.current != null && this.forcedIds.contains(this.current.getId());
	}

	/** @return whether a forced variant decides the current variant's experiment */
	boolean hasEventOverride()
	{
		return this.current != null && this.forcedNames.contains(this.current.getTitle());
	}

	Boolean getEventOverride()
	{
		return this.isForced();
	}
}
