package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Events committed by EventSequencer but not yet stored. They are stored FLUSH_DELAY_MS after the first
 * of them arrives, or at once on flush(), and each store is followed by an upload.
 */
final class EventQueue
{
	static final long FLUSH_DELAY_MS = 10000;

	private final EventManager manager;
	private final List<StoredEvent> pending = new ArrayList<>();
	private final Runnable flushTask = new Runnable()
	{
		@Override
		public void run()
		{
			flush();
		}
	};

	EventQueue(final EventManager manager)
	{
		this.manager = manager;
	}

	synchronized void add(final StoredEvent record)
	{
		if (this.pending.isEmpty())
		{
			this.manager.worker.postDelayed(this.flushTask, FLUSH_DELAY_MS);
		}
		this.pending.add(record);
	}

	synchronized int size()
	{
		return this.pending.size();
	}

	synchronized void clear()
	{
		this.pending.clear();
	}

	/** Stores the queued events and starts an upload. */
	synchronized void flush()
	{
		this.manager.worker.removeCallbacks(this.flushTask);
		if (!this.pending.isEmpty())
		{
			final EventBatch batch = this.manager.storage.getStore().openBatch();
			try
			{
				commit(batch);
				batch.markSuccessful();
			}
			finally
			{
				batch.close();
			}
			onCommitted();
		}
		this.manager.upload();
	}

	/** Adds the queued events to a batch. */
	synchronized void commit(final EventBatch batch)
	{
		try
		{
			for (final StoredEvent record : this.pending)
			{
				batch.add(record.toJson());
			}
		}
		catch (final JSONException e)
		{
			SdkLog.error(EventManager.TAG, String.valueOf(this.pending.size()), e);
		}
	}

	/** The batch with the queued events is written: they are no longer queued here. */
	synchronized void onCommitted()
	{
		this.pending.clear();
	}
}
