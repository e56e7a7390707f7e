/*
 * Parses setting text with Long.valueOf; null or non-numeric text throws NumberFormatException.
 */
package com.apptimize;

final class LongSetting implements Setting<Long>
{
	@Override
	public Long parse(final String value)
	{
		return Long.valueOf(value);
	}
}
