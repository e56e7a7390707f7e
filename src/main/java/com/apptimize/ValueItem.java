package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A config item that sets a number. */
class ValueItem extends TypedItem<Double>
{
	ValueItem(final String name, final Double value, final AttributeSet attributes, final ItemList actions)
	{
		super(name, value, attributes, actions);
	}

	static ValueItem fromJson(final JSONObject json, final AttributeSet attributes, final ItemList actions) throws JSONException
	{
		return new ValueItem(json.getString(KEY), json.getDouble(KEY), attributes, actions);
	}
}
