package com.apptimize;

/** Obfuscator flag: constant 0, no writer. */
final class ControlFlag
{
	static int value;

	private ControlFlag()
	{
	}
}
