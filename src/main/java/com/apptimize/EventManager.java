package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics event pipeline: its Task numbers and queues the events on the worker thread,
 * the EventQueue stores them in the DataStore, and uploads POST the stored events through
 * ApiClient.fetchConnection as {"session": id, "events": [...]}, at most UPLOAD_LIMIT at a time.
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
	final Task task;
	private final RuntimeSettings settings;
	private final ApiClient client;
	private final ExecutorService uploader = Executors.newSingleThreadExecutor();

	EventManager(final StoreProvider storage, final ApiClient client, final RuntimeSettings settings,
			final String session, final Listener eventListener)
	{
		final HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		this.worker = new Handler(thread.getLooper());
		this.storage = storage;
		this.client = client;
		this.settings = settings;
		this.session = session;
		this.eventListener = eventListener;
		this.task = new Task(this);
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

	/** Sends the stored events in the background; Task removes them when the server took them. */
	void upload()
	{
		this.uploader.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final List<JSONObject> events = EventManager.this.storage.getStore().readEvents();
				if (events.isEmpty() || !EventManager.this.settings.isEnabled())
				{
					return;
				}
				final List<JSONObject> batch = events.subList(0, Math.min(UPLOAD_LIMIT, events.size()));
				final String body;
				try
				{
					body = new JSONObject().put("session", EventManager.this.session)
							.put("events", new JSONArray(batch)).toString();
				}
				catch (final JSONException e)
				{
					Logger2.error(TAG, EventManager.this.session, e);
					return;
				}
				final HttpURLConnection connection = EventManager.this.client.fetchConnection(body, null);
				if (connection != null)
				{
					EventManager.this.task.onEventsUploaded(batch, connection);
				}
			}
		});
	}
}
