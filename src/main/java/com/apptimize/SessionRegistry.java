package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK thread's registry: the bus that engine events are posted on, the sink that
 * state dispatchers report their calls to (replicated to other processes through a
 * MessageBroadcaster), and the thread checks of the state owners.
 */
public class SessionRegistry
{
	/** Receives the engine events posted on the bus. */
	interface Listener
	{
		void onEvent(EventType type, Object payload);
	}

	private static final String TAG = SessionRegistry.class.getSimpleName();

	private final Handler handler;
	private final Map<String, Reporter> reporters = new HashMap<>();
	private final Map<String, Long> changed = new LinkedHashMap<>();
	private final List<Listener> listeners = new ArrayList<>();
	private MessageBroadcaster broadcaster;

	public SessionRegistry(final Looper looper)
	{
		this.handler = new Handler(looper);
	}

	synchronized void setBroadcaster(final MessageBroadcaster broadcaster)
	{
		this.broadcaster = broadcaster;
	}

	synchronized void register(final String name, final ReflectiveEventDispatcher dispatcher)
	{
		this.reporters.put(name, new Reporter(this, dispatcher));
	}

	synchronized Reporter reporterFor(final String key)
	{
		return this.reporters.get(key);
	}

	synchronized void addListener(final Listener listener)
	{
		this.listeners.add(listener);
	}

	/** True when state calls are replicated to other processes. */
	public synchronized boolean isActive()
	{
		return this.broadcaster != null;
	}

	public synchronized void track(final String sinkName, final String name, final long time, final Object... args)
	{
		if (this.broadcaster != null)
		{
			this.changed.put(sinkName, time);
		}
	}

	public void log(final String sinkName, final String name, final long time, final Object... args)
	{
		SdkLog.verbose(TAG, sinkName + '.' + name + Arrays.toString(args) + '@' + time);
	}

	/** Tells the other processes about the keys whose state changed since the last flush. */
	public void flush()
	{
		final Map<String, Long> keys;
		final MessageBroadcaster target;
		synchronized (this)
		{
			keys = new LinkedHashMap<>(this.changed);
			this.changed.clear();
			target = this.broadcaster;
		}
		for (final Map.Entry<String, Long> entry : keys.entrySet())
		{
			target.notifyChanged(entry.getKey(), entry.getValue());
		}
	}

	public synchronized void recordTime(final String sinkName, final long elapsedTime)
	{
		if (this.broadcaster != null)
		{
			this.changed.put(sinkName, elapsedTime);
		}
	}

	public boolean isCurrentThread()
	{
		return Looper.myLooper() == this.handler.getLooper();
	}

	public void checkThread()
	{
		if (!isCurrentThread())
		{
			throw new IllegalStateException(Thread.currentThread().getName());
		}
	}

	public void post(final EventType type)
	{
		post(type, null);
	}

	/** Delivers an engine event to the bus listeners on the SDK thread. */
	public void post(final EventType type, final Object payload)
	{
		this.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				final List<Listener> targets;
				synchronized (SessionRegistry.this)
				{
					targets = new ArrayList<>(SessionRegistry.this.listeners);
				}
				for (final Listener listener : targets)
				{
					listener.onEvent(type, payload);
				}
			}
		});
	}

	/** Runs a task on the SDK thread. */
	public void execute(final Runnable task)
	{
		this.handler.post(task);
	}
}
