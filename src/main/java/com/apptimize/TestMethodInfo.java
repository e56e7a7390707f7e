package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A code-block test's variant: the name of the test method to run. */
class TestMethodInfo extends ExperimentValue
{
	// the type name is a hidden string, empty as in ConfigItem's table
	private static final String TYPE = "";

	private final String methodName;

	TestMethodInfo(final String methodName, final String name, final boolean usesDefault, final HideConditions attributes,
			final ShowConditions actions)
	{
		super(name, usesDefault, attributes, actions);
		this.methodName = methodName;
	}

	String getMethodName()
	{
		return this.methodName;
	}

	@Override
	Object getValue()
	{
		return this.methodName;
	}

	@Override
	public String getType()
	{
		return TYPE;
	}

	@Override
	protected void writeFields(final JSONObject source)
	{
		try
		{
			source.put(TypedItem.KEY, this.methodName);
			source.put(TypedItem.KEY, getName());
		}
		catch (final JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
