/*
 * Filters log writes by one shared minimum priority that setLevel sets: each level method writes
 * only when that minimum is at or below its android.util.Log priority, while both error methods
 * always write.
 */
package com.apptimize;

import android.util.Log;

// The SDK's logger: each method writes to android.util.Log at the level it names.
class SdkLog
{
	static boolean toggle;
	static boolean toggleFlag;
	static boolean enabled;
	static boolean flipped;
	static boolean guard;
	static boolean controlFlag;
	static boolean active;

	// the lowest android.util.Log priority written; set from the options at setup
	private static volatile int minPriority = Log.VERBOSE;

	static void setLevel(final ApptimizeOptions.LogLevel level)
	{
		// The option's ordinal goes through LogLevelMap's table first; table values 1 to 4 pick
		// VERBOSE, DEBUG, INFO and WARN, and any other value falls to ERROR.
		switch (LogLevelMap.logLevelOrdinals[level.ordinal()])
		{
			case 1:
				minPriority = Log.VERBOSE;
				break;
			case 2:
				minPriority = Log.DEBUG;
				break;
			case 3:
				minPriority = Log.INFO;
				break;
			case 4:
				minPriority = Log.WARN;
				break;
			default:
				minPriority = Log.ERROR;
				break;
		}
	}

	public static void verbose(final String tag, final String msg)
	{
		// Log priorities rise with severity, so with the minimum at INFO, verbose and debug calls
		// write nothing while info and warn calls do.
		if (minPriority <= Log.VERBOSE)
		{
			Log.v(tag, msg);
		}
	}

	public static void debug(final String tag, final String msg)
	{
		if (minPriority <= Log.DEBUG)
		{
			Log.d(tag, msg);
		}
	}

	public static void debug(final String tag, final String msg, final Throwable t)
	{
		if (minPriority <= Log.DEBUG)
		{
			Log.d(tag, msg, t);
		}
	}

	public static void info(final String tag, final String msg)
	{
		if (minPriority <= Log.INFO)
		{
			Log.i(tag, msg);
		}
	}

	public static void info(final String tag, final String msg, final Throwable t)
	{
		if (minPriority <= Log.INFO)
		{
			Log.i(tag, msg, t);
		}
	}

	public static void warn(final String tag, final String msg)
	{
		if (minPriority <= Log.WARN)
		{
			Log.w(tag, msg);
		}
	}

	public static void warn(final String tag, final String msg, final Throwable t)
	{
		if (minPriority <= Log.WARN)
		{
			Log.w(tag, msg, t);
		}
	}

	public static void error(final String tag, final String msg)
	{
		// No priority check here, so errors are written whatever level is set.
		Log.e(tag, msg);
	}

	public static void error(final String tag, final String msg, final Throwable t)
	{
		Log.e(tag, msg, t);
	}
}
