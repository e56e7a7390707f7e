package com.apptimize;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A source of activity lifecycle callbacks; listeners registered here get every activity's steps (and, through hooks, every fragment's). */
abstract class ActivityLifecycleSource
{
	final List<LifecycleListener> listeners = new CopyOnWriteArrayList<LifecycleListener>();

	void registerCallbacks(final LifecycleListener listener)
	{
		this.listeners.add(listener);
	}

	/** Hooks the steps of each fragment (attached, view created, resumed, paused); the listener hears the hooked calls. */
	void registerCallbacks(final Listener listener)
	{
		HookManager.hookMethod(listener, Fragment.class, "onAttach", Activity.class);
		HookManager.hookMethod(listener, Fragment.class, "onViewCreated", View.class, Bundle.class);
		HookManager.hookMethod(listener, Fragment.class, "onResume");
		HookManager.hookMethod(listener, Fragment.class, "onPause");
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
