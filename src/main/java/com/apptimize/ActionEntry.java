package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** One row of an ActionEntryList: the values of an action, in order. */
class ActionEntry
{
	private final List<Object> values;

	ActionEntry(final List<Object> values)
	{
		this.values = values;
	}

	static ActionEntry fromJson(final JSONArray row) throws JSONException
	{
		return new ActionEntry(JsonConverter.toList(row));
	}

	Object toJson() throws JSONException
	{
		return JsonConverter.toJsonArray(this.values);
	}
}
