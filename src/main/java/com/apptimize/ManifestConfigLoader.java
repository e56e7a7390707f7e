/*
 * Reads the app's manifest meta-data and copies the APP_ID_KEY string into the given config, then
 * returns that same config object.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** Fills an AppConfig from the app's manifest meta-data (entry APP_ID_KEY), keeping its value when absent. */
final class ManifestConfigLoader
{
	static final String APP_ID_KEY = "appId";

	private ManifestConfigLoader()
	{
	}

	static AppConfig load(final Context context, final AppConfig config)
	{
		try
		{
			final ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			final Bundle metaData = info.metaData;
			// metaData is null when the manifest declares none; a missing entry, or one that is
			// not a string, leaves the config's current id in place.
			if (metaData != null && metaData.getString(APP_ID_KEY) != null)
			{
				config.setAppId(metaData.getString(APP_ID_KEY));
			}
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			// If the package name is not found, a warning is logged and the config is returned
			// unchanged.
			SdkLog.warn(AppEnvironment.logTag, APP_ID_KEY, e);
		}
		return config;
	}
}
