package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A variant's state in the older stored form: the experiment id as text, its definition and its counted goals. */
class KeyedConfig
{
	// the JSON keys are hidden strings, empty as in Snapshot's table
	private static final String KEY = "";

	final String key;
	final JSONObject definition;
	final Map<String, Double> counters;

	KeyedConfig(final String key, final JSONObject definition, final Map<String, Double> counters)
	{
		this.key = key;
		this.definition = definition;
		this.counters = counters;
	}

	static KeyedConfig fromJson(final JSONObject json) throws JSONException
	{
		final Map<String, Double> counters = new HashMap<>();
		final JSONObject countersJson = json.optJSONObject(KEY);
		if (countersJson != null)
		{
			for (final Iterator<String> names = countersJson.keys(); names.hasNext();)
			{
				final String name = names.next();
				counters.put(name, countersJson.getDouble(name));
			}
		}
		return new KeyedConfig(json.getString(KEY), json.optJSONObject(KEY), counters);
	}
}
