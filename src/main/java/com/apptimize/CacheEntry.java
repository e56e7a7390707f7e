/*
 * Holds either a view-tree root or a copied list of keys, built through the two factories;
 * getItems prefers the root's current node list whenever a root is present.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class CacheEntry
{
	private final ViewTreeRoot source;
	private final List<Key> items;

	public CacheEntry(final ViewTreeRoot source, final List<Key> list)
	{
		final boolean flowControl = ViewHelpers.state;
		this.source = source;
		// The ArrayList copy keeps later edits to the caller's list from showing here; null stays
		// null.
		this.items = list == null ? null : new ArrayList<Key>(list);
		if (SdkLog.active)
		{
			ViewHelpers.state = !flowControl;
		}
	}

	public static CacheEntry ofSource(final ViewTreeRoot root)
	{
		return new CacheEntry(root, null);
	}

	public static CacheEntry ofItems(final List<Key> list)
	{
		return new CacheEntry(null, list);
	}

	public ViewTreeRoot getSource()
	{
		return this.source;
	}

	public List<Key> getItems()
	{
		if (this.source != null)
		{
			return this.source.getNodeList();
		}
		return this.items;
	}
}
