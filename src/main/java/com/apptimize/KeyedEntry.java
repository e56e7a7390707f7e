package com.apptimize;

/** An entry that sets one named property to a value. */
class KeyedEntry extends Entry
{
	private final String name;
	private final Object value;

	KeyedEntry(final String name, final Object value)
	{
		this.name = name;
		this.value = value;
	}

	String getName()
	{
		return this.name;
	}

	/** @throws EntryException when the entry carries no value */
	Object getValue()
	{
		if (this.value == null)
		{
			throw new EntryException(this.name);
		}
		return this.value;
	}
}
