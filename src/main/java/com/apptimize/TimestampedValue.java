package com.apptimize;

import java.util.Date;

/** A stored value with the time it was written. */
final class TimestampedValue
{
	private final Date timestamp;
	private final String value;

	TimestampedValue(final Date timestamp, final String value)
	{
		this.timestamp = timestamp;
		this.value = value;
	}

	Date getTimestamp()
	{
		return this.timestamp;
	}

	String getValue()
	{
		return this.value;
	}
}
