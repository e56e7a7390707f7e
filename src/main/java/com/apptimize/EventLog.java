package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The log of results events (enrolments, sessions, tracked events) waiting for upload. */
public class EventLog
{
	private static final String TAG = EventLog.class.getSimpleName();

	private final List<Map<String, Object>> pending = new ArrayList<>();
	private final Set<Key> watched = new HashSet<>();
	private String userId;
	private boolean shutDown;

	public EventLog(final String userId)
	{
		this.userId = userId;
	}

	private void add(final String kind, final String name, final Object data)
	{
		if (this.shutDown)
		{
			return;
		}
		final Map<String, Object> event = new HashMap<>();
		event.put("kind", kind);
		event.put("name", name);
		event.put("data", data);
		event.put("userId", this.userId);
		event.put("time", System.currentTimeMillis());
		this.pending.add(event);
	}

	/** Logs the experiments the user is enrolled in. */
	public synchronized void logEnabled(final Set<Long> enrolledIds, final List<EventRecord> records)
	{
		this.add("enabled", String.valueOf(enrolledIds), records.toString());
	}

	public synchronized void logSession(final int sessionNumber, final Set<Long> enrolledIds,
			final List<EventRecord> records)
	{
		this.add("session", String.valueOf(sessionNumber), records.toString());
	}

	public synchronized boolean hasPending()
	{
		return !this.pending.isEmpty();
	}

	/** Stops watching the given view-event paths. */
	public synchronized void removeEvents(final List<Key> events)
	{
		this.watched.removeAll(events);
	}

	/** Watches the given view-event paths (the view goals of the enrolled experiments). */
	public synchronized void addEvents(final List<Key> events)
	{
		this.watched.addAll(events);
	}

	public synchronized void addRecord(final EventRecord record)
	{
		this.add("enrolled", String.valueOf(record.id), record.toString());
	}

	public synchronized void track(final String eventName, final EventType type, final Map<String, Object> metaData)
	{
		this.add(type.getKey(), eventName, metaData == null ? null : new HashMap<>(metaData));
	}

	public synchronized void record(final String eventName, final Map<String, Object> metaData)
	{
		this.add("sdk", eventName, metaData == null ? null : new HashMap<>(metaData));
	}

	public synchronized List getPending()
	{
		return new ArrayList<>(this.pending);
	}

	/** Drops the sent events once the server accepted them. */
	public void confirm(final List events, final HttpURLConnection connection)
	{
		try
		{
			final int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
			{
				Log2.info(TAG, "upload refused: " + code);
				return;
			}
		}
		catch (final IOException e)
		{
			Log2.info(TAG, "upload failed", e);
			return;
		}
		synchronized (this)
		{
			this.pending.removeAll(events);
		}
	}

	public synchronized void shutdown()
	{
		this.shutDown = true;
	}

	public synchronized void setUserId(final String userId)
	{
		this.add("userId", userId, this.userId);
		this.userId = userId;
	}
}
