package com.apptimize;

/** Keeps one forced sync in flight at a time. */
class SyncController
{
	private volatile boolean syncing;

	boolean isSyncing()
	{
		return this.syncing;
	}

	void setSyncing(final boolean syncing)
	{
		this.syncing = syncing;
	}

	void forceSync()
	{
		Dispatcher.post(new ForceSyncRunnable(this));
	}
}
