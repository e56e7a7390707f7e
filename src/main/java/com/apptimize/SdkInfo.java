/*
 * Reports device and SDK attributes: the version passed in, plus the API level, manufacturer and
 * model read from android.os.Build.
 */
package com.apptimize;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/** Device and SDK attributes. */
public class SdkInfo
{
	private final String sdkVersion;

	public SdkInfo(final String sdkVersion)
	{
		this.sdkVersion = sdkVersion;
	}

	public Map<String, Object> getAttributes()
	{
		// A fresh map on each call; osVersion holds the integer API level, not a release name.
		final Map<String, Object> attributes = new HashMap<>();
		attributes.put("sdkVersion", this.sdkVersion);
		attributes.put("osVersion", Build.VERSION.SDK_INT);
		attributes.put("manufacturer", Build.MANUFACTURER);
		attributes.put("model", Build.MODEL);
		return attributes;
	}
}
