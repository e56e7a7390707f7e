package com.apptimize;

/** Obfuscator flag: constant 0, no writer. */
final class ControlFlags
{
	static int flag;

	private ControlFlags()
	{
	}
}
