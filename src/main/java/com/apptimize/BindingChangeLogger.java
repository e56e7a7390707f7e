package com.apptimize;

import java.lang.reflect.Method;

/** Logs the app's own changes of bound properties. */
final class BindingChangeLogger
{
	private static final String TAG = BindingChangeLogger.class.getSimpleName();

	private BindingChangeLogger()
	{
	}

	static void log(final ViewBinding binding, final Method method)
	{
		SdkLog.debug(TAG, binding.getName() + ' ' + method);
	}
}
