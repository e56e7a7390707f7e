package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class CacheEntry
{
	private final Data source;
	private final List<Key> items;

	public CacheEntry(final Data source, final List<Key> list)
	{
		final boolean flowControl = Flags2.state;
		this.source = source;
		this.items = list == null ? null : new ArrayList<Key>(list);
		if (SdkLog.active)
		{
			Flags2.state = !flowControl;
		}
	}

	public static CacheEntry ofSource(final Data data)
	{
		return new CacheEntry(data, null);
	}

	public static CacheEntry ofItems(final List<Key> list)
	{
		return new CacheEntry(null, list);
	}

	public Data getSource()
	{
		return this.source;
	}

	public List<Key> getItems()
	{
		if (this.source != null)
		{
			return this.source.getListeners();
		}
		return this.items;
	}
}
