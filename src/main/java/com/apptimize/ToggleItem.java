package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A config item that switches something on or off. */
class ToggleItem extends TypedItem<Boolean>
{
	ToggleItem(final String name, final Boolean value, final HideConditions attributes, final ShowConditions actions)
	{
		super(name, value, attributes, actions);
	}

	static ToggleItem fromJson(final JSONObject json, final HideConditions attributes, final ShowConditions actions) throws JSONException
	{
		return new ToggleItem(json.getString(KEY), json.getBoolean(KEY), attributes, actions);
	}
}
