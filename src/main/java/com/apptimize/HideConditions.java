package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The conditions of a config item that hide it when one of them holds. */
public class HideConditions
{
	// the JSON key is a hidden string, so it is empty here as in the rest of the tree
	private static final String KEY = "";

	private final List<Condition> items;

	HideConditions(final List<Condition> items)
	{
		this.items = Collections.unmodifiableList(new ArrayList<Condition>(items));
	}

	static HideConditions fromJson(final JSONObject json, final Environment environment) throws JSONException
	{
		final List<Condition> items = new ArrayList<Condition>();
		final JSONArray array = json.optJSONArray(KEY);
		for (int i = 0; array != null && i < array.length(); i++)
		{
			items.add(Condition.fromJson(array.getJSONObject(i), environment));
		}
		return new HideConditions(items);
	}

	void writeTo(final JSONObject json) throws JSONException
	{
		if (!this.items.isEmpty())
		{
			json.put(KEY, Condition.toJsonArray(this.items));
		}
	}

	List<Condition> getItems()
	{
		return this.items;
	}
}
