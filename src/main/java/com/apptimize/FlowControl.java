package com.apptimize;

/** Opaque switch of the obfuscated build; stays false. */
final class FlowControl
{
	static final boolean active = false;

	private FlowControl()
	{
	}
}
