/*
 * Builds the app data that targeting reads from the Android context.
 */
package com.apptimize;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** App data read by targeting: package name and version. */
public class PlatformInfo
{
	private final Context context;

	public PlatformInfo(final Context context)
	{
		this.context = context;
	}

	public Map<String, Object> getPlatformData()
	{
		// A new map each call with the keys packageName and appVersion, so callers may change it
		// freely.
		final Map<String, Object> data = new HashMap<>();
		data.put("packageName", this.context.getPackageName());
		data.put("appVersion", AppEnvironment.getAppVersionName(this.context));
		return data;
	}
}
