package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A config item that sets a colour (ARGB). */
class ColorItem extends TypedItem<Integer>
{
	ColorItem(final String name, final Integer value, final HideConditions attributes, final ShowConditions actions)
	{
		super(name, value, attributes, actions);
	}

	static ColorItem fromJson(final JSONObject json, final HideConditions attributes, final ShowConditions actions) throws JSONException
	{
		return new ColorItem(json.getString(KEY), json.getInt(KEY), attributes, actions);
	}
}
