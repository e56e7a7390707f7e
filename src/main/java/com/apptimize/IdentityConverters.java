/*
 * Builds ValueConverters that pass values through unchanged in both directions, reporting the
 * given class as both source and target type; each forType call returns a new converter.
 */
package com.apptimize;

/** Converters for properties whose server value is the view's value. */
final class IdentityConverters
{
	private IdentityConverters()
	{
	}

	static <T> ValueConverter<T, T> forType(final Class<T> type)
	{
		return new ValueConverter<T, T>()
		{
			@Override
			public T fromViewValue(final T value)
			{
				return value;
			}

			@Override
			public T toViewValue(final T value)
			{
				return value;
			}

			@Override
			public Class<T> getSourceType()
			{
				return type;
			}

			@Override
			public Class<T> getTargetType()
			{
				return type;
			}
		};
	}
}
