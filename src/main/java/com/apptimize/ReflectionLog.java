/*
 * Static helpers that write verbose log lines through SdkLog, most under this class's simple name;
 * the value helpers join message and value with no separator.
 */
package com.apptimize;

/** Trace log of reflective calls, enrolments and view bindings. */
final class ReflectionLog
{
	private static final String TAG = ReflectionLog.class.getSimpleName();

	private ReflectionLog()
	{
	}

	static void log(final String message)
	{
		SdkLog.verbose(TAG, message);
	}

	static void log(final String tag, final Object subject)
	{
		// String.valueOf makes a null subject log as "null", under the caller's own tag.
		SdkLog.verbose(tag, String.valueOf(subject));
	}

	static void logValue(final String message, final long value)
	{
		// For example logValue("count=", 3) logs "count=3".
		log(message + value);
	}

	static void traceArgument(final String message, final Long value)
	{
		log(message + value);
	}

	static void traceValue(final String message, final Object value)
	{
		log(message + value);
	}

	static void logView(final String message, final Object view)
	{
		log(message + " " + view);
	}

	static void logItem(final String message, final Object item)
	{
		log(message + item);
	}
}
