package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A config item that sets a number. */
class ValueItem extends TypedItem<Double>
{
	ValueItem(final String name, final Double value, final HideConditions attributes, final ShowConditions actions)
	{
		super(name, value, attributes, actions);
	}

	static ValueItem fromJson(final JSONObject json, final HideConditions attributes, final ShowConditions actions) throws JSONException
	{
		return new ValueItem(json.getString(KEY), json.getDouble(KEY), attributes, actions);
	}
}
