package com.apptimize;

import java.util.Map;

import org.json.JSONException;

/** Brings variant states of the older stored form (KeyedConfig) into TestEntry form. */
final class EntryConverter
{
	private EntryConverter()
	{
	}

	/** @return the entry for the state's definition with its counts, or null when it has no definition */
	static TestEntry toTestEntry(final KeyedConfig config) throws JSONException
	{
		if (config.definition == null)
		{
			return null;
		}
		// the definition's conditions need no environment to be read
		final TestEntry entry = TestEntry.create(Event.fromJson(config.definition, null));
		addCounts(config, entry);
		return entry;
	}

	/** Adds the counts of an older-form state to the entry of the same experiment id, if there is one. */
	static void mergeInto(final KeyedConfig config, final Map<Long, TestEntry> entries)
	{
		final TestEntry entry;
		try
		{
			entry = entries.get(Long.parseLong(config.key));
		}
		catch (final NumberFormatException e)
		{
			return;
		}
		if (entry != null)
		{
			addCounts(config, entry);
		}
	}

	private static void addCounts(final KeyedConfig config, final TestEntry entry)
	{
		for (final Map.Entry<String, Double> counter : config.counters.entrySet())
		{
			entry.metrics.addToCounter(counter.getKey(), counter.getValue());
		}
	}
}
