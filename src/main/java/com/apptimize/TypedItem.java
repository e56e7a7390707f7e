package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A config item that sets one typed value under a name (the typed branches of ConfigItem.fromJson). */
abstract class TypedItem<T> extends ExperimentValue
{
	// the JSON keys and the type names are hidden strings, empty as in ConfigItem's table
	static final String KEY = "";

	private final T value;

	TypedItem(final String name, final T value, final HideConditions hideConditions, final ShowConditions showConditions)
	{
		super(name, false, hideConditions, showConditions);
		this.value = value;
	}

	T getValue()
	{
		return this.value;
	}

	@Override
	protected void writeFields(final JSONObject json)
	{
		try
		{
			json.put(KEY, getName());
			json.put(KEY, this.value);
		}
		catch (final JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getType()
	{
		return KEY;
	}
}
