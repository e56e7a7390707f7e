package com.apptimize;

/** Switches of the running SDK: whether it works at all and whether it persists its state. */
public class RuntimeSettings
{
	private final boolean enabled;
	private final boolean persistEnabled;

	public RuntimeSettings(final boolean enabled, final boolean persistEnabled)
	{
		this.enabled = enabled;
		this.persistEnabled = persistEnabled;
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	public boolean isPersistEnabled()
	{
		return this.persistEnabled;
	}
}
