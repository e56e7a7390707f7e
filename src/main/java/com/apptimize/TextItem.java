/*
 * A TypedItem that holds a string. fromJson reads its name and value with getString, so a missing
 * field raises JSONException to the caller.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A config item that sets a text. */
class TextItem extends TypedItem<String>
{
	TextItem(final String name, final String value, final HideConditions hideConditions, final ShowConditions showConditions)
	{
		super(name, value, hideConditions, showConditions);
	}

	static TextItem fromJson(final JSONObject json, final HideConditions hideConditions, final ShowConditions showConditions) throws JSONException
	{
		return new TextItem(json.getString(KEY), json.getString(KEY), hideConditions, showConditions);
	}
}
