package com.apptimize;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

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
		final Map<String, Object> data = new HashMap<>();
		data.put("packageName", this.context.getPackageName());
		try
		{
			final PackageInfo info = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
			data.put("appVersion", info.versionName);
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			Log2.debug(PlatformInfo.class.getSimpleName(), String.valueOf(e.getMessage()));
		}
		return data;
	}
}
