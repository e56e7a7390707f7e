/*
 * Describes a numeric binding property: it keeps the concrete number class a LayoutTypeSource
 * reports, while as a ValueAccessor it handles every value as a plain Number and writes it as a
 * one-key JSON object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A numeric property type (int, float, ...) of a binding. */
class NumberType implements ValueAccessor<Number>
{
	private final Class<? extends Number> numberType;

	private NumberType(final Class<? extends Number> numberType)
	{
		this.numberType = numberType;
	}

	static NumberType of(final LayoutTypeSource source)
	{
		return new NumberType(source.getNumberType());
	}

	Class<? extends Number> getNumberType()
	{
		return this.numberType;
	}

	@Override
	public Class<Number> getValueClass()
	{
		return Number.class;
	}

	@Override
	public JSONObject toJson(final String name, final Number value)
	{
		try
		{
			return new JSONObject().put(name, value);
		}
		catch (final JSONException e)
		{
			// A value org.json rejects, such as NaN or an infinite double, gives null instead of
			// an exception, so callers must check the result.
			return null;
		}
	}
}
