package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

/** Makes the binding node of each bindable View (list and animator views get an adapter-aware node) and finds the node of a view. */
class ViewNodeFactory
{
	private final BindingRegistry registry;
	private final EventDispatcher dispatcher;
	private final EnrollmentCallbacks callbacks;
	private final Map<View, ViewBinderNode> nodes = new WeakHashMap<>();
	private ObjectChangeListener objectListener;

	ViewNodeFactory(final ClassLoader loader, final BindingRegistry registry, final EventDispatcher dispatcher,
			final EnrollmentCallbacks callbacks, final Environment environment)
	{
		this.registry = registry;
		this.dispatcher = dispatcher;
		this.callbacks = callbacks;
	}

	BindingRegistry getBindingRegistry()
	{
		return this.registry;
	}

	EventDispatcher getEventDispatcher()
	{
		return this.dispatcher;
	}

	EnrollmentCallbacks getEnrollmentCallbacks()
	{
		return this.callbacks;
	}

	void setObjectListener(final ObjectChangeListener listener)
	{
		this.objectListener = listener;
	}

	/** Passes a page object's new position to the tracker. */
	void onObjectUpdated(final Object object, final int position)
	{
		if (this.objectListener != null)
		{
			this.objectListener.onObjectUpdated(object, position);
		}
	}

	/** Views of the app's classes are bound; the SDK's own views (editor overlays) are not. */
	boolean isBindable(final View view)
	{
		return view != null && !view.getClass().getName().startsWith(ViewNodeFactory.class.getPackage().getName() + '.');
	}

	/** The node of a view that has one is kept (its values stay), moved under the new parent and rebuilt. */
	ViewBinderNode createNode(final View view, final BinderNode parent, final int index)
	{
		final ViewBinderNode existing = findNode(view);
		if (existing != null)
		{
			existing.update(parent, index);
			existing.rebuildChildren();
			return existing;
		}
		final ViewNode node = ViewClasses.absListViewClass.isInstance(view) || ViewClasses.adapterViewAnimatorClass.isInstance(view)
				? new AdapterViewNode((AdapterView<?>) view, parent, index, this)
				: new ViewNode(view, parent, index, this);
		synchronized (this.nodes)
		{
			this.nodes.put(view, node);
		}
		node.refreshChildren();
		return node;
	}

	ViewBinderNode findNode(final View view)
	{
		synchronized (this.nodes)
		{
			return this.nodes.get(view);
		}
	}
}
