package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Builds a Store: named methods of an owner that are always run on the registry's (SDK) thread. */
class StoreRegistrar
{
	private final Object target;
	private final Map<String, Method> methods = new HashMap<>();

	StoreRegistrar(final Object target)
	{
		this.target = target;
	}

	StoreRegistrar register(final String name, final Method method)
	{
		method.setAccessible(true);
		this.methods.put(name, method);
		return this;
	}

	Store build(final SessionRegistry registry)
	{
		return new Store(this.target, registry, this.methods);
	}
}
