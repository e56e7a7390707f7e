/*
 * A TypedItem of Integer for colour values; fromJson reads the name as a string and the value as
 * an int and takes hide and show conditions already parsed by the caller.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A config item that sets a colour (ARGB). */
class ColorItem extends TypedItem<Integer>
{
	ColorItem(final String name, final Integer value, final HideConditions hideConditions, final ShowConditions showConditions)
	{
		super(name, value, hideConditions, showConditions);
	}

	static ColorItem fromJson(final JSONObject json, final HideConditions hideConditions, final ShowConditions showConditions) throws JSONException
	{
		// getString and getInt throw JSONException when the key is missing or cannot be converted,
		// so a bad item fails instead of getting a default.
		return new ColorItem(json.getString(KEY), json.getInt(KEY), hideConditions, showConditions);
	}
}
