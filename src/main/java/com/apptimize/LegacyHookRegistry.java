package com.apptimize;

/** The hook agent before API 21; its trampolines enter through ReflectInvoker with the Method itself. */
final class LegacyHookRegistry extends HookRegistry2
{
	LegacyHookRegistry(final Class<?> agent, final Environment environment)
	{
		super(agent, environment);
	}
}
