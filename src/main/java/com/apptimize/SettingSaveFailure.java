package com.apptimize;

import org.json.JSONException;

/** Payload of EventType.SETTING_SAVE_FAILED: the setting that could not be saved and why. */
final class SettingSaveFailure
{
	final SettingsStore store;
	final String key;
	final JSONException error;

	SettingSaveFailure(final SettingsStore store, final SettingEntry<?> entry, final JSONException error)
	{
		this.store = store;
		this.key = entry.callback.getKey();
		this.error = error;
	}
}
