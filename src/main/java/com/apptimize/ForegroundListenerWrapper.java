/*
 * Forwards each lifecycle step to the wrapped listener unless isOff reports true for that step;
 * with a null cache every step is forwarded.
 */
package com.apptimize;

import android.app.Activity;

/** Passes lifecycle steps on to a listener unless the SDK is switched off (AppCache), in which case it only logs. */
final class ForegroundListenerWrapper implements ForegroundListener
{
	private static final String TAG = ForegroundListenerWrapper.class.getSimpleName();
	private final AppCache cache;
	private final ForegroundListener listener;

	ForegroundListenerWrapper(final AppCache cache, final ForegroundListener listener)
	{
		this.cache = cache;
		this.listener = listener;
	}

	private boolean isOff(final String step)
	{
		// True only when cache.log at VERBOSE returns true for the step name, so the logging call
		// itself decides whether the listener is skipped.
		return this.cache != null && this.cache.log(ApptimizeOptions.LogLevel.VERBOSE, TAG, step);
	}

	@Override
	public void onActivityLaunched(final Activity activity)
	{
		if (!isOff("onActivityLaunched"))
		{
			this.listener.onActivityLaunched(activity);
		}
	}

	@Override
	public void onBackground()
	{
		if (!isOff("onBackground"))
		{
			this.listener.onBackground();
		}
	}

	@Override
	public void onReturnToForeground(final Activity activity)
	{
		if (!isOff("onReturnToForeground"))
		{
			this.listener.onReturnToForeground(activity);
		}
	}
}
