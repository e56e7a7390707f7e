package com.apptimize;

import org.json.JSONException;

/** The owner of one persisted setting: its key, and its value to load and save. */
interface SettingCallback<T>
{
	String getKey();

	void setValue(T value);

	boolean isCleared();

	Object getValue() throws JSONException;
}
