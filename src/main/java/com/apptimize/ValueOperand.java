package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** An operand that is the value of a user attribute of the context's store. */
class ValueOperand extends Operand
{
	private final String name;

	ValueOperand(final String name)
	{
		this.name = name;
	}

	@Override
	public Object execute(final EvaluationContext context)
	{
		final AttributeMap store = context.getStore();
		return store.containsKey(this.name) ? store.getAttribute(this.name) : null;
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
