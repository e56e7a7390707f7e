package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A config item that sets a range of numbers (its bounds as an array). */
class RangeItem extends TypedItem<JSONArray>
{
	RangeItem(final String name, final JSONArray value, final HideConditions hideConditions, final ShowConditions showConditions)
	{
		super(name, value, hideConditions, showConditions);
	}

	static RangeItem fromJson(final JSONObject json, final HideConditions hideConditions, final ShowConditions showConditions) throws JSONException
	{
		return new RangeItem(json.getString(KEY), json.getJSONArray(KEY), hideConditions, showConditions);
	}
}
