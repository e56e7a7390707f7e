package com.apptimize;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A source of activity lifecycle callbacks; listeners registered here get every activity's steps. */
abstract class ConfigObservable
{
	final List<LifecycleListener> listeners = new CopyOnWriteArrayList<LifecycleListener>();

	void registerCallbacks(final LifecycleListener listener)
	{
		this.listeners.add(listener);
	}

	/** Reports an activity that is already in front (created, started and resumed) to the listeners. */
	void register(final Activity activity)
	{
		for (final LifecycleListener listener : this.listeners)
		{
			listener.onActivityCreated(activity);
			listener.onActivityStarted(activity);
			listener.onActivityResumed(activity);
		}
	}
}
