package com.apptimize;

/**
 * Binds the running session's services to the activity lifecycle: the experiment store and the
 * server channel follow the app's foreground phases, and visual changes track the activities.
 */
class ServiceBinder
{
	final ViewTracker viewTracker;

	ServiceBinder(final ActivityLifecycleSource lifecycle, final Environment environment, final AppCache cache)
	{
		final ApptimizeSession session = Apptimize.core;
		final LifecycleTracker tracker = Apptimize.tracker;
		if (session == null || !cache.isEnabled())
		{
			this.viewTracker = null;
			return;
		}
		if (tracker != null)
		{
			session.getStore().subscribe(tracker);
			session.getMessenger().attach(tracker);
		}
		this.viewTracker = new ViewTracker(session.getContext().getClassLoader(), lifecycle, session.getMessenger(),
				environment, session.getStore(), Apptimize.dispatcher, Apptimize.imageCache, false);
	}
}
