/*
 * A TypedItem that holds a Boolean. It is read from JSON with getBoolean, which accepts a boolean
 * or the strings "true" and "false" in any case and throws JSONException otherwise.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A config item that switches something on or off. */
class ToggleItem extends TypedItem<Boolean>
{
	ToggleItem(final String name, final Boolean value, final HideConditions hideConditions, final ShowConditions showConditions)
	{
		super(name, value, hideConditions, showConditions);
	}

	static ToggleItem fromJson(final JSONObject json, final HideConditions hideConditions, final ShowConditions showConditions) throws JSONException
	{
		return new ToggleItem(json.getString(KEY), json.getBoolean(KEY), hideConditions, showConditions);
	}
}
