package com.apptimize;

/** Hands the SDK's environment to the hook agent before its library loads; the native side reports through it. */
final class LoaderSetup
{
	static volatile Environment environment;

	private LoaderSetup()
	{
	}

	static void prepare(final Environment environment)
	{
		LoaderSetup.environment = environment;
	}
}
