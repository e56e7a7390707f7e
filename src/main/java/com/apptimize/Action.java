/*
 * Holds the Flags children of an action and an optional single Flags child. fromJson builds them
 * from a JSONObject, and toJson writes them back. Each child is parsed by Flags.fromJson with the
 * same Environment and written out by its own toJson.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An action of a v3 experiment: its children (Flags) and an optional single child. */
class Action
{
	// the JSON key is a hidden string, empty as in V3ExperimentConfig's table
	private static final String KEY = "";

	private final List<Flags> items;
	private final Flags single;

	Action(final List<Flags> items, final Flags single)
	{
		// The list is copied before it is wrapped, so later changes to the caller's list do not
		// show here, and getItems callers cannot add or remove children.
		this.items = Collections.unmodifiableList(new ArrayList<Flags>(items));
		this.single = single;
	}

	static Action fromJson(final JSONObject json, final Environment env) throws JSONException
	{
		final List<Flags> items = new ArrayList<Flags>();
		final JSONArray array = json.optJSONArray(KEY);
		// A missing or non-array value gives an empty list instead of failing.
		for (int i = 0; array != null && i < array.length(); i++)
		{
			items.add(Flags.fromJson(array.getJSONObject(i), env));
		}
		final JSONObject single = json.optJSONObject(KEY);
		// The single child stays null when no object is found.
		return new Action(items, single == null ? null : Flags.fromJson(single, env));
	}

	Iterable<Flags> getItems()
	{
		return this.items;
	}

	Flags getSingle()
	{
		return this.single;
	}

	Object toJson() throws JSONException
	{
		final JSONArray array = new JSONArray();
		for (final Flags item : this.items)
		{
			array.put(item.toJson());
		}
		final JSONObject json = new JSONObject().put(KEY, array);
		if (this.single != null)
		{
			json.put(KEY, this.single.toJson());
		}
		return json;
	}
}
