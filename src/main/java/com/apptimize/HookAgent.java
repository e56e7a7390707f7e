package com.apptimize;

import java.lang.reflect.Method;

/** Front of the hook agent: each step calls the agent class's static method of the same name. */
abstract class HookAgent
{
	private static final String TAG = HookAgent.class.getSimpleName();
	private final Class<?> agent;
	private final Environment environment;

	HookAgent(final Class<?> agent, final Environment environment)
	{
		this.agent = agent;
		this.environment = environment;
	}

	boolean prepare(final boolean swizzleDisplaySurface)
	{
		return Boolean.TRUE.equals(call("prepare", new Class<?>[] { boolean.class }, swizzleDisplaySurface));
	}

	boolean canProceedSafely()
	{
		return Boolean.TRUE.equals(call("canProceedSafely", new Class<?>[0]));
	}

	void hook(final Method method, final int nativeParams, final boolean isStatic)
	{
		call("hook", new Class<?>[] { Method.class, int.class, boolean.class }, method, nativeParams, isStatic);
	}

	/** @return the agent method's result, or null when it cannot be called (the failure is reported) */
	final Object call(final String name, final Class<?>[] types, final Object... args)
	{
		try
		{
			return this.agent.getMethod(name, types).invoke(null, args);
		}
		catch (final Exception e)
		{
			this.environment.getErrorReporter().logMessage(TAG, name, CommonUtils.stackTraceToString(e));
			return null;
		}
	}
}
