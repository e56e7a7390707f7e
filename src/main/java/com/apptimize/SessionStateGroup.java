/*
 * Holds an ordered list of SessionStates parsed from a JSON array, and writes them back as an
 * array in the same order; it passes an empty map to Flags.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** A child of a v3 experiment action that lists its states (SessionState), each with its dependencies. */
class SessionStateGroup extends Flags
{
	private final List<SessionState> items;

	SessionStateGroup(final List<SessionState> items)
	{
		super(Collections.<String, Object>emptyMap());
		// Copied and wrapped read-only, so later changes to the caller's list don't reach this
		// group.
		this.items = Collections.unmodifiableList(new ArrayList<SessionState>(items));
	}

	static SessionStateGroup fromJson(final JSONArray states, final Environment env) throws JSONException
	{
		final List<SessionState> items = new ArrayList<SessionState>();
		for (int i = 0; i < states.length(); i++)
		{
			// getJSONObject throws JSONException when an element isn't an object, which fails the
			// whole parse.
			items.add(SessionState.fromJson(states.getJSONObject(i)));
		}
		return new SessionStateGroup(items);
	}

	Iterable<SessionState> getItems()
	{
		return this.items;
	}

	@Override
	Object toJson() throws JSONException
	{
		final JSONArray array = new JSONArray();
		for (final SessionState state : this.items)
		{
			array.put(state.toJson());
		}
		return array;
	}
}
