package com.apptimize;

import android.content.Context;

import java.io.File;

/** A named store of the SDK's persisted settings; its scope opens the store when started. */
class NamedStoreProvider implements StoreProvider
{
	private final Context context;
	private final String name;
	private DataStore store;

	NamedStoreProvider(final Context context, final String name)
	{
		this.context = context;
		this.name = name;
	}

	NamedStoreProvider getScope()
	{
		return this;
	}

	/** Opens the backing preferences; later reads and writes go to them. */
	synchronized void start()
	{
		if (this.store == null)
		{
			this.store = new DataStore(this.context.getSharedPreferences(this.name, Context.MODE_PRIVATE),
					new File(this.context.getFilesDir(), this.name));
		}
	}

	@Override
	public synchronized DataStore getStore()
	{
		start();
		return this.store;
	}
}
