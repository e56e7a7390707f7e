package com.apptimize;

/** The hook agent before API 21; its trampolines enter through ReflectInvoker with the Method itself. */
final class LegacyHookAgent extends HookAgent
{
	LegacyHookAgent(final Class<?> agent, final Environment environment)
	{
		super(agent, environment);
	}
}
