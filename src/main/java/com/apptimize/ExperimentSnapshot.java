/*
 * Builds an ExperimentConfig from a preview JSON object by parsing each value as an Event, in the
 * object's key order, and exposes those events as assignments.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Variants sent by the editor to preview: a JSON object whose values are variants. */
final class ExperimentSnapshot extends ExperimentConfig
{
	private ExperimentSnapshot(final List<Event> events)
	{
		super(events, null, 0);
	}

	static ExperimentSnapshot fromJson(final JSONObject json, final Environment environment)
			throws MalformedResponseException
	{
		final List<Event> events = new ArrayList<>();
		// Any JSONException, such as a value that is not an object, aborts the whole snapshot as a
		// MalformedResponseException.
		try
		{
			for (final Iterator<String> keys = json.keys(); keys.hasNext(); )
			{
				events.add(Event.fromJson(json.getJSONObject(keys.next()), environment));
			}
		}
		catch (final JSONException e)
		{
			throw new MalformedResponseException(e);
		}
		return new ExperimentSnapshot(events);
	}

	List<Event> getAssignments()
	{
		return getEvents();
	}
}
