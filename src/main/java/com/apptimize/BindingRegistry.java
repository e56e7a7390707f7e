/*
 * Keeps two maps: bindings by name for each view class, and the bindings each hooked setter method
 * changes. Lookups walk from the view's class up its superclasses, so a subclass binding hides one
 * of the same name higher up. addHook installs the HookManager hook only when a method is first
 * seen. When a hooked setter runs, onInvoke finds the receiving view's node through the node
 * factory and reports each binding of that method whose view class fits the receiver.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The view properties that can be bound, per view class; hooks their setters to see the app's own changes. */
class BindingRegistry implements Listener
{
	private static final String TAG = BindingRegistry.class.getSimpleName();
	/**
	 * The inner maps are LinkedHashMaps, so bindings keep their insertion order, which
	 * describeProperties follows.
	 */
	private final Map<Class<?>, Map<String, ViewBinding<?, ?, ?>>> bindings = new HashMap<>();
	private final Map<Method, List<ViewBinding<?, ?, ?>>> hooks = new HashMap<>();
	private ViewNodeFactory nodeFactory;

	void setNodeFactory(final ViewNodeFactory nodeFactory)
	{
		this.nodeFactory = nodeFactory;
	}

	synchronized void addBinding(final ViewBinding<?, ?, ?> binding)
	{
		final Class<?> viewClass = binding.getBinder().getViewClass();
		Map<String, ViewBinding<?, ?, ?>> byName = this.bindings.get(viewClass);
		if (byName == null)
		{
			byName = new LinkedHashMap<>();
			this.bindings.put(viewClass, byName);
		}
		// A second binding with the same name for the same class replaces the first.
		byName.put(binding.getName(), binding);
		try
		{
			binding.attach(this, binding.getBinder().getMethod());
		}
		catch (final NoSuchMethodException e)
		{
			// A binder without the method is only logged; the binding stays registered by name.
			SdkLog.debug(TAG, binding.getName() + ' ' + viewClass);
		}
	}

	synchronized void addHook(final ViewBinding<?, ?, ?> binding, final Method method)
	{
		binding.addMethod(method);
		List<ViewBinding<?, ?, ?>> list = this.hooks.get(method);
		if (list == null)
		{
			list = new ArrayList<>();
			this.hooks.put(method, list);
			// Only the first binding of a method installs the hook, so one hook serves every
			// binding of that method.
			HookManager.addHookIfEnabled(method, this);
		}
		list.add(binding);
	}

	/** @return the binding of that name for the view's class or its nearest superclass */
	synchronized ViewBinding<?, ?, ?> findBinding(final View view, final String name)
	{
		for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass())
		{
			final Map<String, ViewBinding<?, ?, ?>> byName = this.bindings.get(c);
			if (byName != null && byName.containsKey(name))
			{
				return byName.get(name);
			}
		}
		return null;
	}

	/** @return the current value of every property of the view that can be bound */
	JSONArray describeProperties(final View view)
	{
		final JSONArray result = new JSONArray();
		final Map<String, ViewBinding<?, ?, ?>> found = new LinkedHashMap<>();
		// Bindings are gathered under the lock, but the snapshots below run after it is released.
		synchronized (this)
		{
			for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass())
			{
				final Map<String, ViewBinding<?, ?, ?>> byName = this.bindings.get(c);
				if (byName != null)
				{
					for (final ViewBinding<?, ?, ?> binding : byName.values())
					{
						// The first class on the walk to name a property wins, so a subclass
						// binding hides a superclass binding of the same name.
						if (!found.containsKey(binding.getName()))
						{
							found.put(binding.getName(), binding);
						}
					}
				}
			}
		}
		for (final ViewBinding<?, ?, ?> binding : found.values())
		{
			try
			{
				final JSONObject property = binding.snapshot(view);
				if (property != null)
				{
					result.put(property);
				}
			}
			catch (final JSONException | ViewException e)
			{
				// A property that fails to read is logged and left out; the other properties are
				// still described.
				SdkLog.debug(TAG, binding.getName() + ' ' + e);
			}
		}
		return result;
	}

	/** A hooked setter ran: the node of the receiving view sees the app's change. */
	@Override
	public void onInvoke(final Method method, final Object receiver, final Object[] args, final Object result)
	{
		if (!(receiver instanceof View) || this.nodeFactory == null)
		{
			return;
		}
		final ViewBinderNode node = this.nodeFactory.findNode((View) receiver);
		final List<ViewBinding<?, ?, ?>> changed;
		synchronized (this)
		{
			// The list is copied under the lock so the node callbacks below run without holding
			// it.
			changed = this.hooks.containsKey(method) ? new ArrayList<>(this.hooks.get(method)) : new ArrayList<ViewBinding<?, ?, ?>>();
		}
		for (final ViewBinding<?, ?, ?> binding : changed)
		{
			// The bindings of one method can belong to different view classes; only those whose
			// class the receiver is an instance of are reported.
			if (node != null && binding.getBinder().getViewClass().isInstance(receiver))
			{
				node.onBindingChanged(binding, method);
			}
		}
	}
}
