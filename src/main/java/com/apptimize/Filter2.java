package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One filter of a ListFilter item: the attribute values a list's element must have. */
class Filter2
{
	// the JSON key is a hidden string, empty as in ConfigItem's table
	static final String KEY = "";

	private final JSONObject spec;

	Filter2(final JSONObject spec)
	{
		this.spec = spec;
	}

	static List<Filter2> listFromJson(final JSONObject json) throws JSONException
	{
		final List<Filter2> filters = new ArrayList<Filter2>();
		final JSONArray array = json.getJSONArray(KEY);
		for (int i = 0; i < array.length(); i++)
		{
			filters.add(new Filter2(array.getJSONObject(i)));
		}
		return filters;
	}

	static JSONArray toJson(final List<Filter2> filters)
	{
		final JSONArray array = new JSONArray();
		for (final Filter2 filter : filters)
		{
			array.put(filter.spec);
		}
		return array;
	}
}
