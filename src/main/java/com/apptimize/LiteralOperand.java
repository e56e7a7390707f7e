/*
 * Builds an operand whose value is the text it was given, whatever the evaluation context.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** An operand that is its own text. */
class LiteralOperand extends Operand
{
	private final String literal;

	LiteralOperand(final String literal)
	{
		this.literal = literal;
	}

	@Override
	public Object execute(final EvaluationContext context)
	{
		return this.literal;
	}

	@Override
	public void writeTo(final JSONObject object) throws JSONException
	{
		object.put("", this.literal);
	}

	/**
	 * Has nothing to reset, because the literal never changes.
	 */
	@Override
	public void reset()
	{
	}
}
