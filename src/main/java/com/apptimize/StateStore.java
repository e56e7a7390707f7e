package com.apptimize;

/** Keeps the persisted config info (metadata in use, forced ids, session) for the registry. */
public class StateStore
{
	private PersistedConfigInfo session;

	public synchronized PersistedConfigInfo getSession()
	{
		return this.session;
	}

	public synchronized void setSession(final PersistedConfigInfo session)
	{
		this.session = session;
	}
}
