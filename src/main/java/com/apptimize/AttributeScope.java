package com.apptimize;

/** A group of attribute kinds read together. */
public enum AttributeScope
{
	USER(ValueKey.USER, ValueKey.CUSTOM),
	TARGETING(ValueKey.USER, ValueKey.CUSTOM, ValueKey.DEVICE, ValueKey.PLATFORM, ValueKey.SESSION, ValueKey.SEGMENT,
			ValueKey.FLAGS),
	ALL(ValueKey.values());

	final ValueKey[] keys;

	AttributeScope(final ValueKey... keys)
	{
		this.keys = keys;
	}

	/** @return the scope of the attributes that targeting currently reads */
	static AttributeScope current()
	{
		return TARGETING;
	}
}
