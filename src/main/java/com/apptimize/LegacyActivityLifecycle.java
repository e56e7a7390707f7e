package com.apptimize;

/**
 * The activity lifecycle before API 14, where the Application gives no callbacks:
 * activities are reported through register(Activity).
 */
class LegacyActivityLifecycle extends ActivityLifecycleSource
{
	// obfuscator flags: constant false, no writer
	static boolean skipRest;
	static boolean flag;

	final ClassLoader classLoader;

	LegacyActivityLifecycle(final ClassLoader classLoader)
	{
		this.classLoader = classLoader;
	}
}
