package com.apptimize;

// The same logger as Log2, under the obfuscated name the view tracker uses.
class ue extends Log2
{
	static boolean a;

	static void n(final String tag, final String msg)
	{
		debug(tag, msg);
	}

	static void l(final String tag, final String msg, final Throwable t)
	{
		warn(tag, msg, t);
	}

	static void e(final String tag, final String msg, final Throwable t)
	{
		error(tag, msg, t);
	}
}
