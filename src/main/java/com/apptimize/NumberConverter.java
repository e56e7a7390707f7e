/*
 * Converts between the int a view holds and the numeric type the server uses, which is fixed when
 * the converter is built.
 */
package com.apptimize;

/** Server numbers of a given type to and from the int a view takes. */
class NumberConverter implements ValueConverter<Number, Integer>
{
	private final Class<? extends Number> type;

	NumberConverter(final Class<? extends Number> type)
	{
		this.type = type;
	}

	@Override
	public Number fromViewValue(final Integer value)
	{
		if (value == null || this.type == Integer.class)
		{
			return value;
		}
		if (this.type == Long.class)
		{
			return value.longValue();
		}
		if (this.type == Float.class)
		{
			return value.floatValue();
		}
		// Any type other than Integer, Long or Float, Short included, gets a Double; for example,
		// 3 becomes 3.0.
		return value.doubleValue();
	}

	@Override
	public Integer toViewValue(final Number value)
	{
		// intValue truncates and wraps: 2.9 gives 2, and a long of 2^32+1 gives 1.
		return value == null ? null : value.intValue();
	}

	@Override
	public Class<Number> getSourceType()
	{
		return Number.class;
	}

	@Override
	public Class<Integer> getTargetType()
	{
		return Integer.class;
	}
}
