package com.apptimize;

import android.app.Activity;

/** Passes lifecycle results on to a handler unless the SDK is switched off (AppCache), in which case it only logs. */
final class ResultWrapper implements Result
{
	private static final String TAG = ResultWrapper.class.getSimpleName();
	private final AppCache cache;
	private final Result result;

	ResultWrapper(final AppCache cache, final Result result)
	{
		this.cache = cache;
		this.result = result;
	}

	private boolean isOff(final String step)
	{
		return this.cache != null && this.cache.log(ApptimizeOptions.LogLevel.VERBOSE, TAG, step);
	}

	@Override
	public void onActivityLaunched(final Activity activity)
	{
		if (!isOff("onActivityLaunched"))
		{
			this.result.onActivityLaunched(activity);
		}
	}

	@Override
	public void onForeground()
	{
		if (!isOff("onForeground"))
		{
			this.result.onForeground();
		}
	}

	@Override
	public void onActivityChanged(final Activity activity)
	{
		if (!isOff("onActivityChanged"))
		{
			this.result.onActivityChanged(activity);
		}
	}
}
