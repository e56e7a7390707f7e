/*
 * Operand whose value is looked up by name among the evaluation context's identifiers; it writes
 * that name to JSON and has no state to reset.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** An operand that is a device/SDK identifier of the context. */
class IdentifierOperand extends Operand
{
	private final String name;

	IdentifierOperand(final String name)
	{
		this.name = name;
	}

	@Override
	public Object execute(final EvaluationContext context)
	{
		return context.getIdentifier(this.name);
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
