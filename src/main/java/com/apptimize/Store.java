/*
 * Looks up a named method registered for the target and runs it reflectively on the registry's
 * thread. It runs directly when post is already called on that thread, and otherwise hands a
 * Runnable to SessionRegistry.execute. The method map is fixed at construction.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Runs an owner's named methods on the registry's (SDK) thread, from whatever thread posts them. */
class Store
{
	private static final String TAG = Store.class.getSimpleName();

	private final Object target;
	private final SessionRegistry registry;
	private final Map<String, Method> methods;

	Store(final Object target, final SessionRegistry registry, final Map<String, Method> methods)
	{
		this.target = target;
		this.registry = registry;
		// Copied before wrapping, so names registered on the source map afterwards do not reach
		// this Store.
		this.methods = Collections.unmodifiableMap(new HashMap<>(methods));
	}

	void post(final String name, final Object... args)
	{
		final Method method = this.methods.get(name);
		if (method == null)
		{
			SdkLog.warn(TAG, name);
			return;
		}
		final Runnable call = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					method.invoke(Store.this.target, args);
				}
				catch (final IllegalAccessException | InvocationTargetException e)
				{
					SdkLog.warn(TAG, name, e);
				}
			}
		};
		// On the registry thread the call finishes before post returns; from any other thread it
		// runs later.
		if (this.registry.isCurrentThread())
		{
			call.run();
		}
		else
		{
			this.registry.execute(call);
		}
	}
}
