package com.apptimize;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The hook agent from API 21 on. Each hooked method gets a number that the agent's trampoline hands
 * back (ArgsInvoker); hookedMethod turns it into the Method again.
 */
final class IndexedHookAgent extends HookAgent
{
	private static final List<Method> hooked = new CopyOnWriteArrayList<>();

	IndexedHookAgent(final Class<?> agent, final Environment environment)
	{
		super(agent, environment);
	}

	/** Whether the agent's own build fits this runtime, which picks the library to load. */
	boolean isCompatible()
	{
		return Boolean.TRUE.equals(call("isCompatible", new Class<?>[0]));
	}

	@Override
	synchronized void hook(final Method method, final int nativeParams, final boolean isStatic)
	{
		final long id = hooked.size();
		hooked.add(method);
		call("hook", new Class<?>[] { Method.class, long.class, int.class, boolean.class }, method, id, nativeParams, isStatic);
	}

	static Method hookedMethod(final long id)
	{
		return hooked.get((int) id);
	}
}
