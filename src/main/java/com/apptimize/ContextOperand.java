package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** An operand that is a value of the app's context (platform data, settings, segments, features). */
class ContextOperand extends Operand
{
	private final String name;

	ContextOperand(final String name, final Environment environment)
	{
		// the environment is not needed: the context carries the values
		this.name = name;
	}

	@Override
	public Object execute(final EvaluationContext context)
	{
		return context.getContextValue(this.name);
	}

	/** Context texts (app and OS versions) compare as versions. */
	@Override
	public boolean comparesAsVersion(final EvaluationContext context)
	{
		return context.getContextValue(this.name) instanceof String;
	}

	@Override
	public void writeTo(final JSONObject object) throws JSONException
	{
		object.put("", this.name);
	}

	@Override
	public void reset()
	{
	}
}
