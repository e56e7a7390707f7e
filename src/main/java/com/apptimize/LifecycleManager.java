package com.apptimize;

import android.app.Application;
import android.content.Context;

/** The activity lifecycle from the Application's callbacks (API 14 and later). */
class LifecycleManager extends ActivityLifecycleSource
{
	private LifecycleManager(final Application application)
	{
		application.registerActivityLifecycleCallbacks(new ActivityCallbacks(this));
	}

	/** The manager for the context's Application; null when the context gives none. */
	static LifecycleManager create(final Context context)
	{
		final Context appContext = context.getApplicationContext();
		if (!(appContext instanceof Application))
		{
			return null;
		}
		return new LifecycleManager((Application) appContext);
	}
}
