package com.apptimize;

import java.util.Locale;

/** Types of tracked events, and the engine events posted on the event bus. */
public enum EventType implements KeyedItem
{
	CUSTOM, SYSTEM, INTERNAL, VIEW, INTERACTION, STARTUP, SETTING_SAVE_FAILED, ATTRIBUTES_CHANGED;

	@Override
	public String getKey()
	{
		return this.name().toLowerCase(Locale.US);
	}

	/** Prefix of the counter name under which events of this type are counted. */
	public String getV3Prefix()
	{
		return this.getKey() + "_";
	}
}
