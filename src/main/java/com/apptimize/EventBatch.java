package com.apptimize;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A change of the DataStore's event file: written on close() only when marked successful. */
final class EventBatch
{
	private final DataStore store;
	private final JSONObject content;
	private JSONArray events;
	private boolean successful;

	EventBatch(final DataStore store, final JSONObject content)
	{
		this.store = store;
		this.content = content;
		final JSONArray stored = content.optJSONArray("events");
		this.events = stored == null ? new JSONArray() : stored;
	}

	/** Removes the stored events with the sequence numbers of the given ones. */
	void removeAll(final List<JSONObject> uploaded)
	{
		final Set<Long> sequences = new HashSet<>();
		for (final JSONObject event : uploaded)
		{
			sequences.add(event.optLong("seq"));
		}
		final JSONArray kept = new JSONArray();
		for (int i = 0; i < this.events.length(); i++)
		{
			final JSONObject event = this.events.optJSONObject(i);
			if (!sequences.contains(event.optLong("seq")))
			{
				kept.put(event);
			}
		}
		this.events = kept;
	}

	/** Appends an event and makes it the stored state. */
	void add(final JSONObject event) throws JSONException
	{
		this.events.put(event);
		this.content.put("state", event);
	}

	int count()
	{
		return this.events.length();
	}

	void markSuccessful()
	{
		this.successful = true;
	}

	void close()
	{
		if (!this.successful)
		{
			return;
		}
		try
		{
			this.store.write(this.content.put("events", this.events));
		}
		catch (final IOException | JSONException e)
		{
			SdkLog.warn(EventManager.TAG, String.valueOf(count()), e);
		}
	}
}
