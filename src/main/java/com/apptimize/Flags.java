package com.apptimize;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A child of a v3 experiment action: the flag values it sets, or a SessionStateGroup of states. */
class Flags
{
	// the JSON key is a hidden string, empty as in the rest of the tree
	static final String KEY = "";

	private final Map<String, Object> values;

	Flags(final Map<String, Object> values)
	{
		this.values = values;
	}

	/** @return a SessionStateGroup for an object that lists states, otherwise the flag values it holds */
	static Flags fromJson(final JSONObject json, final Environment env) throws JSONException
	{
		final JSONArray states = json.optJSONArray(KEY);
		return states != null ? SessionStateGroup.fromJson(states, env) : new Flags(JsonConverter.toStringMap(json));
	}

	Object toJson() throws JSONException
	{
		return JsonConverter.toJsonObject(this.values);
	}
}
