package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

/** A read of the DataStore's event file: the last event's state and how many events wait. */
final class StoredState
{
	private final JSONObject content;
	private boolean successful;

	StoredState(final JSONObject content)
	{
		this.content = content;
	}

	/** The last committed event, or null before the first. */
	JSONObject readState()
	{
		return this.content.optJSONObject("state");
	}

	int count()
	{
		final JSONArray events = this.content.optJSONArray("events");
		return events == null ? 0 : events.length();
	}

	void markSuccessful()
	{
		this.successful = true;
	}

	/** Ends the read; one that was not marked successful is logged. */
	void close()
	{
		if (!this.successful)
		{
			SdkLog.debug(EventManager.TAG, "stored state read failed");
		}
	}
}
