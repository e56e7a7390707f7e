/*
 * Builds a number config item from JSON, reading the value with getDouble and handing the hide and
 * show conditions to TypedItem unchanged.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A config item that sets a number. */
class ValueItem extends TypedItem<Double>
{
	ValueItem(final String name, final Double value, final HideConditions hideConditions, final ShowConditions showConditions)
	{
		super(name, value, hideConditions, showConditions);
	}

	static ValueItem fromJson(final JSONObject json, final HideConditions hideConditions, final ShowConditions showConditions) throws JSONException
	{
		// getString and getDouble throw JSONException when the key is missing; getDouble also
		// throws when the value is not numeric.
		return new ValueItem(json.getString(KEY), json.getDouble(KEY), hideConditions, showConditions);
	}
}
