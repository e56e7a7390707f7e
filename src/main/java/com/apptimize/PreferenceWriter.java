package com.apptimize;

import android.content.SharedPreferences;

/** One change to the SDK's preferences, run by SettingsRegistry.execute inside one commit. */
interface PreferenceWriter
{
	void writeTo(SharedPreferences source, SharedPreferences.Editor dest);
}
