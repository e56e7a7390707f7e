package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Builds the dispatcher through which a state owner's named methods are called and replicated. */
class MethodRegistrar
{
	private final EventTarget target;
	private final Map<String, Method> methods = new HashMap<>();

	MethodRegistrar(final EventTarget target)
	{
		this.target = target;
	}

	MethodRegistrar register(final String name, final Method method)
	{
		method.setAccessible(true);
		this.methods.put(name, method);
		return this;
	}

	/** @return the dispatcher, registered with the registry under the target's class name */
	ReflectiveEventDispatcher build(final SessionRegistry registry)
	{
		final String sinkName = this.target.getClass().getSimpleName();
		final ReflectiveEventDispatcher dispatcher = new ReflectiveEventDispatcher(this.target, registry, sinkName,
				this.methods);
		registry.register(sinkName, dispatcher);
		return dispatcher;
	}
}
