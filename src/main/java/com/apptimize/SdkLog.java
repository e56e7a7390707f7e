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
		Log.e(tag, msg);
	}

	public static void error(final String tag, final String msg, final Throwable t)
	{
		Log.e(tag, msg, t);
	}

	// aliases used across the tree, each at the level its name gives
	static void trace(final String tag, final String msg)
	{
		verbose(tag, msg);
	}

	static void detail(final String tag, final String msg)
	{
		verbose(tag, msg);
	}

	static void log(final String tag, final String msg)
	{
		debug(tag, msg);
	}

	static void log(final String tag, final String msg, final Throwable t)
	{
		debug(tag, msg, t);
	}

	static void logDebug(final String tag, final String msg)
	{
		debug(tag, msg);
	}

	static void logDebugException(final String tag, final String msg, final Throwable t)
	{
		debug(tag, msg, t);
	}

	static void i(final String tag, final String msg)
	{
		info(tag, msg);
	}

	static void logInfo(final String tag, final String msg)
	{
		info(tag, msg);
	}

	static void notice(final String tag, final String msg)
	{
		info(tag, msg);
	}

	static void logNotice(final String tag, final String msg)
	{
		info(tag, msg);
	}

	static void warning(final String tag, final String msg)
	{
		warn(tag, msg);
	}

	static void logWarning(final String tag, final String msg, final Throwable t)
	{
		warn(tag, msg, t);
	}

	static void warnWithException(final String tag, final String msg, final Throwable t)
	{
		warn(tag, msg, t);
	}

	static void severe(final String tag, final String msg)
	{
		error(tag, msg);
	}

	static void severe(final String tag, final String msg, final Throwable t)
	{
		error(tag, msg, t);
	}

	static void critical(final String tag, final String msg)
	{
		error(tag, msg);
	}

	static void unhandled(final String tag, final String msg)
	{
		error(tag, msg);
	}

	static void exception(final String tag, final String msg, final Throwable t)
	{
		error(tag, msg, t);
	}

	static void logException(final String tag, final String msg, final Throwable t)
	{
		error(tag, msg, t);
	}

	static void errorWithException(final String tag, final String msg, final Throwable t)
	{
		error(tag, msg, t);
	}
}
