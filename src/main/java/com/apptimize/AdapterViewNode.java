/*
 * The node of an AdapterView, whose children carry their adapter position. An AdapterObserver
 * makes the next refresh after a data change rebuild those children.
 */
package com.apptimize;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/** The node of an AdapterView: its children are keyed by adapter position and rebuilt when the data change. */
class AdapterViewNode extends ViewNode
{
	private final ViewNodeFactory factory;
	private AdapterObserver observer;

	AdapterViewNode(final AdapterView<?> view, final BinderNode provider, final Integer position, final ViewNodeFactory factory)
	{
		super(view, provider, position, factory);
		this.factory = factory;
		final Adapter adapter = view.getAdapter();
		// Without an adapter at construction no observer is set, and refresh never rebuilds
		// children.
		if (adapter != null)
		{
			this.observer = new AdapterObserver(this, factory.getEventDispatcher());
			adapter.registerDataSetObserver(this.observer);
		}
	}

	@Override
	protected List<ViewBinderNode> collectChildren()
	{
		final List<ViewBinderNode> list = new ArrayList<>();
		final AdapterView<?> view = (AdapterView<?>) getViewRef().get();
		// When the view reference yields null, the node has no children.
		if (view == null)
		{
			return list;
		}
		final int first = view.getFirstVisiblePosition();
		for (int i = 0; i < view.getChildCount(); i++)
		{
			final View child = view.getChildAt(i);
			if (this.factory.isBindable(child))
			{
				// Positions count every child, bindable or not. With first visible position 10,
				// the child at index 2 gets position 12.
				list.add(this.factory.createNode(child, this, first + i));
			}
		}
		return list;
	}

	@Override
	public void refresh()
	{
		// The base refresh runs first; children are rebuilt only if the observer saw a change
		// since the last refresh.
		super.refresh();
		if (this.observer != null && this.observer.takeChanged())
		{
			rebuildChildren();
		}
	}
}
