package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** Reads the stored id under a key, creating and storing a new random one when there is none. */
final class GeneratedIdWriter implements PreferenceWriter
{
	private final String key;
	private final AtomicReference<String> value;

	GeneratedIdWriter(final String key, final AtomicReference<String> value)
	{
		this.key = key;
		this.value = value;
	}

	@Override
	public void writeTo(final SharedPreferences source, final SharedPreferences.Editor dest)
	{
		String id = source.getString(this.key, null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			dest.putString(this.key, id);
		}
		this.value.set(id);
	}
}
