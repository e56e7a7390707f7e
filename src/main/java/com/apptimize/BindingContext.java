package com.apptimize;

import android.view.View;

import java.util.Map;

/** The view a rule is matched against, with the original values of its bound properties. */
class BindingContext
{
	private final BindingRegistry registry;
	private final View view;
	private final Map<ViewBinding<?, ?, ?>, Object> originals;

	BindingContext(final BindingRegistry registry, final View view, final Map<ViewBinding<?, ?, ?>, Object> originals)
	{
		this.registry = registry;
		this.view = view;
		this.originals = originals;
	}

	/** @return the app's own value of the named property (the original where a variant changed it) */
	Object getValue(final String name) throws ViewException, org.json.JSONException
	{
		final ViewBinding<?, ?, ?> binding = this.registry.findBinding(this.view, name);
		if (binding == null)
		{
			return null;
		}
		return this.originals.containsKey(binding) ? this.originals.get(binding) : binding.readValue(this.view);
	}
}
