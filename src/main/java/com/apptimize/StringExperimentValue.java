/*
 * Wraps a string variable value together with the type name it was configured with; getValue and
 * getStringValue return the same string.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A variable's value held as a string, under the type the config gives it. */
class StringExperimentValue extends ExperimentValue
{
	private final String type;
	private final String value;

	StringExperimentValue(final String name, final String type, final String value, final boolean usesDefault,
			final HideConditions attributes, final ShowConditions actions)
	{
		super(name, usesDefault, attributes, actions);
		this.type = type;
		this.value = value;
	}

	String getStringValue()
	{
		return this.value;
	}

	@Override
	Object getValue()
	{
		return this.value;
	}

	@Override
	public String getType()
	{
		// The type comes from the constructor, not from a constant.
		return this.type;
	}

	@Override
	protected void writeFields(final JSONObject source)
	{
		try
		{
			source.put(TypedItem.KEY, getName());
			source.put(TypedItem.KEY, this.value);
		}
		catch (final JSONException e)
		{
			// The overridden signature declares no JSONException, so a failed put is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}
}
