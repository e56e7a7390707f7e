package com.apptimize;

/** Debugging switches of the SDK; all off unless a developer turns them on. */
public final class DebugSettings
{
	public static volatile boolean logDetails;
	public static volatile boolean disableOnLollipop;
	public static volatile boolean nativeLogging;
	public static volatile boolean logBindingChanges;

	private DebugSettings()
	{
	}
}
