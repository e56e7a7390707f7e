/*
 * Wraps the SharedPreferences file named after this class, opened lazily on first use; writes made
 * through execute are serialized by the instance lock and committed synchronously before
 * returning.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

/** The SDK's SharedPreferences: reads, and writes that run as one synchronous commit. */
final class SettingsRegistry
{
	private static final SettingsRegistry instance = new SettingsRegistry();

	private SharedPreferences preferences;

	static SettingsRegistry getInstance()
	{
		return instance;
	}

	/** Opens the preferences early so that later reads find them loaded. */
	void setup(final Context context)
	{
		getPreferences(context);
	}

	synchronized SharedPreferences getPreferences(final Context context)
	{
		// The application context is used so the preferences don't hold an activity; later calls
		// reuse the first instance whatever context they pass.
		if (this.preferences == null)
		{
			this.preferences = context.getApplicationContext()
					.getSharedPreferences(SettingsRegistry.class.getName(), Context.MODE_PRIVATE);
		}
		return this.preferences;
	}

	String getString(final Context context, final String key, final String defValue)
	{
		final AtomicReference<String> value = new AtomicReference<>();
		// The reader runs on the calling thread and leaves its result in the reference, which is
		// read right after.
		new PrefReader(this, value, context, key, defValue).run();
		return value.get();
	}

	void putString(final Context context, final String key, final String value)
	{
		execute(context, new StringPreferenceWriter(this, key, value));
	}

	boolean getBoolean(final Context context, final String key, final boolean defValue)
	{
		return getPreferences(context).getBoolean(key, defValue);
	}

	void putBoolean(final Context context, final String key, final boolean value)
	{
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * Holding the lock across the write and the commit keeps writers from interleaving edits;
	 * commit blocks until the write is stored, unlike apply.
	 */
	synchronized void execute(final Context context, final PreferenceWriter writer)
	{
		final SharedPreferences prefs = getPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		writer.writeTo(prefs, editor);
		editor.commit();
	}
}
