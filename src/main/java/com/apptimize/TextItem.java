package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A config item that sets a text. */
class TextItem extends TypedItem<String>
{
	TextItem(final String name, final String value, final HideConditions attributes, final ShowConditions actions)
	{
		super(name, value, attributes, actions);
	}

	static TextItem fromJson(final JSONObject json, final HideConditions attributes, final ShowConditions actions) throws JSONException
	{
		return new TextItem(json.getString(KEY), json.getString(KEY), attributes, actions);
	}
}
