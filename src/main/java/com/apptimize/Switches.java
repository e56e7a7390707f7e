package com.apptimize;

/** Opaque switch of the obfuscated build; stays false. */
final class Switches
{
	static final boolean enabled = false;

	private Switches()
	{
	}
}
