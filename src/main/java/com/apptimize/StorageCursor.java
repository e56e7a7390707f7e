package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** A read of a KeyValueStore over a snapshot of its values. */
final class StorageCursor
{
	private Map<String, ?> values;

	StorageCursor(final Map<String, ?> values)
	{
		this.values = new HashMap<>(values);
	}

	String getString(final String key)
	{
		final Object value = this.values.get(key);
		return value == null ? null : value.toString();
	}

	/** Ends the read. */
	void flush()
	{
		this.values = null;
	}

	/** Closes the cursor, whether or not the read was ended. */
	void reset()
	{
		this.values = null;
	}
}
