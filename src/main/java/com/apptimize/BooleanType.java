/*
 * A single-constant enum that gives Boolean as the value class and wraps a value as a one-entry
 * JSON object under the given name, or gives null if the put fails.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Value types of boolean view properties. */
enum BooleanType implements ValueAccessor<Boolean>
{
	VIEW_PROPERTY;

	@Override
	public Class<Boolean> getValueClass()
	{
		return Boolean.class;
	}

	@Override
	public JSONObject toJson(final String name, final Boolean value)
	{
		try
		{
			return new JSONObject().put(name, value);
		}
		catch (final JSONException e)
		{
			return null;
		}
	}
}
