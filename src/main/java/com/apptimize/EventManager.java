package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The event log and its pipeline: the engine's events (enrolments, sessions, tracked events) go to
 * the EventSequencer, which numbers and queues them on the worker thread; the EventQueue stores them in the
 * DataStore; the Uploader sends the stored ones (at most UPLOAD_LIMIT at a time) with the results.
 */
final class EventManager
{
	static final String TAG = EventManager.class.getSimpleName();
	static final boolean useHandlerThread = true;
	static final int UPLOAD_LIMIT = 100;

	/** Receives every event as it is committed. */
	interface Listener
	{
		void onEvent(JSONObject event);
	}

	/** Whether the pipeline works, and the check that a call runs on its worker thread. */
	final class State
	{
		boolean isEnabled()
		{
			return EventManager.this.settings.isEnabled();
		}

		void checkThread()
		{
			if (Looper.myLooper() != EventManager.this.worker.getLooper())
			{
				throw new IllegalStateException(Thread.currentThread().getName());
			}
		}
	}

	/** The pipeline's context: its state. */
	final class Scope
	{
		private final State state = new State();

		State getState()
		{
			return this.state;
		}
	}

	final Handler worker;
	final Scope context = new Scope();
	final StoreProvider storage;
	final EventQueue eventQueue = new EventQueue(this);
	final Listener eventListener;
	final String session;
	final EventSequencer sequencer;
	private final RuntimeSettings settings;
	private final Uploader uploader;
	private final Set<Key> watched = new HashSet<>();

	EventManager(final StoreProvider storage, final Uploader uploader, final RuntimeSettings settings,
			final String session, final Listener eventListener)
	{
		final HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		this.worker = new Handler(thread.getLooper());
		this.storage = storage;
		this.uploader = uploader;
		this.settings = settings;
		this.session = session;
		this.eventListener = eventListener;
		this.sequencer = new EventSequencer(this);
	}

	/** Stamps a new event with the current time and uptime. */
	static void prepareEvent(final EventManager manager, final TrackedEvent event)
	{
		event.setTimestamp(System.currentTimeMillis());
		event.setUptime(SystemClock.elapsedRealtime());
	}

	int countPendingEvents()
	{
		return this.storage.getStore().openReader().count() + this.eventQueue.size();
	}

	/**
	 * The stored events are sent with the next results upload. It is asked for off the EventQueue's lock:
	 * the store asks the queue for its size under its own lock.
	 */
	void upload()
	{
		if (this.settings.isEnabled())
		{
			this.worker.post(new Runnable()
			{
				@Override
				public void run()
				{
					EventManager.this.uploader.requestUpload();
				}
			});
		}
	}

	/** An event of the engine: its kind, name and data. */
	static final class LoggedEvent extends TrackedEvent
	{
		private final String kind;
		private final String name;
		private final Object data;

		LoggedEvent(final EventType type, final String kind, final String name, final Object data)
		{
			super(type);
			this.kind = kind;
			this.name = name;
			this.data = data;
		}

		@Override
		void writeData(final Map<String, Object> data)
		{
			data.put("kind", this.kind);
			data.put("name", this.name);
			data.put("data", this.data);
		}
	}

	private void log(final EventType type, final String kind, final String name, final Object data)
	{
		final LoggedEvent event = new LoggedEvent(type, kind, name, data);
		prepareEvent(this, event);
		this.sequencer.submitEvent(event, Priority.NORMAL);
	}

	/** Logs the experiments the user is enrolled in. */
	void logEnabled(final Set<Long> enrolledIds, final List<EventRecord> records)
	{
		log(EventType.SYSTEM, "enabled", String.valueOf(enrolledIds), records.toString());
	}

	void logSession(final int sessionNumber, final Set<Long> enrolledIds, final List<EventRecord> records)
	{
		log(EventType.SYSTEM, "session", String.valueOf(sessionNumber), records.toString());
	}

	void addRecord(final EventRecord record)
	{
		log(EventType.SYSTEM, "enrolled", String.valueOf(record.id), record.toString());
	}

	void track(final String eventName, final EventType type, final Map<String, Object> metaData)
	{
		log(type, type.getKey(), eventName, metaData == null ? null : new HashMap<>(metaData));
	}

	void record(final String eventName, final Map<String, Object> metaData)
	{
		log(EventType.INTERNAL, "sdk", eventName, metaData == null ? null : new HashMap<>(metaData));
	}

	boolean hasPending()
	{
		return countPendingEvents() > 0;
	}

	/** Watches (or stops watching) the view-event paths of the enrolled experiments. */
	synchronized void addEvents(final List<Key> events)
	{
		this.watched.addAll(events);
	}

	synchronized void removeEvents(final List<Key> events)
	{
		this.watched.removeAll(events);
	}

	/** The stored events the next upload carries. */
	List<JSONObject> getPending()
	{
		final List<JSONObject> events = this.storage.getStore().readEvents();
		return events.subList(0, Math.min(UPLOAD_LIMIT, events.size()));
	}

	/** The server took the events: the EventSequencer removes them from the store. */
	void confirm(final List<JSONObject> events, final HttpURLConnection connection)
	{
		this.sequencer.onEventsUploaded(events, connection);
	}

	void shutdown()
	{
		this.sequencer.disable();
	}

	/** Events are recorded under the user's id from now on. */
	void setUserId(final String userId)
	{
		this.sequencer.setKey(userId);
	}
}
