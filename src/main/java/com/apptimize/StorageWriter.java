package com.apptimize;

import android.content.SharedPreferences;

/** A change to a KeyValueStore: the puts and removes take effect together on commit(). */
final class StorageWriter
{
	private SharedPreferences.Editor editor;

	StorageWriter(final SharedPreferences.Editor editor)
	{
		this.editor = editor;
	}

	void put(final String key, final String value)
	{
		this.editor.putString(key, value);
	}

	void remove(final String key)
	{
		this.editor.remove(key);
	}

	void commit()
	{
		this.editor.commit();
	}

	/** Ends the change: later puts and removes are refused. */
	void close()
	{
		this.editor = null;
	}
}
