package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One filter of a ListFilter item: the attribute values a list's element must have. */
class ElementFilter
{
	// the JSON key is a hidden string, empty as in ConfigItem's table
	static final String KEY = "";

	private final JSONObject spec;

	ElementFilter(final JSONObject spec)
	{
		this.spec = spec;
	}

	static List<ElementFilter> listFromJson(final JSONObject json) throws JSONException
	{
		final List<ElementFilter> filters = new ArrayList<ElementFilter>();
		final JSONArray array = json.getJSONArray(KEY);
		for (int i = 0; i < array.length(); i++)
		{
			filters.add(new ElementFilter(array.getJSONObject(i)));
		}
		return filters;
	}

	static JSONArray toJson(final List<ElementFilter> filters)
	{
		final JSONArray array = new JSONArray();
		for (final ElementFilter filter : filters)
		{
			array.put(filter.spec);
		}
		return array;
	}
}
