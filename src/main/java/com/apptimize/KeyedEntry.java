package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** An entry that sets one named property to a value. */
class KeyedEntry extends Entry
{
	private final String name;
	private final Object value;

	KeyedEntry(final String name, final Object value)
	{
		this.name = name;
		this.value = value;
	}

	@Override
	public JSONObject toJson()
	{
		try
		{
			return new JSONObject().put("name", this.name).put("value", this.value);
		}
		catch (final JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	String getName()
	{
		return this.name;
	}

	/** @throws EntryException when the entry carries no value */
	Object getValue()
	{
		if (this.value == null)
		{
			throw new EntryException(this.name);
		}
		return this.value;
	}
}
