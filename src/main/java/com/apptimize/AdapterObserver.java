/*
 * Flags an adapter's data change and posts an AdapterViewRefresh for the node; the node's refresh
 * consumes the flag through takeChanged.
 */
package com.apptimize;

import android.database.DataSetObserver;

/** Watches an adapter and refreshes its view's node after a data change. */
class AdapterObserver extends DataSetObserver
{
	private final AdapterViewNode node;
	private final EventDispatcher dispatcher;
	private boolean changed;

	AdapterObserver(final AdapterViewNode node, final EventDispatcher dispatcher)
	{
		this.node = node;
		this.dispatcher = dispatcher;
	}

	/**
	 * Returns the flag and clears it, so several changes before one refresh lead to one rebuild.
	 */
	synchronized boolean takeChanged()
	{
		final boolean was = this.changed;
		this.changed = false;
		return was;
	}

	@Override
	public void onChanged()
	{
		synchronized (this)
		{
			this.changed = true;
		}
		this.dispatcher.post(new AdapterViewRefresh(this, this.node));
	}

	@Override
	public void onInvalidated()
	{
		// An invalidation is handled as a change.
		onChanged();
	}
}
