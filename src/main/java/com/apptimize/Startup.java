package com.apptimize;

/** Start-up steps that need working hooks. */
final class Startup
{
	static final String tag = Startup.class.getSimpleName();

	private Startup()
	{
	}

	/** Called by HookManager.initialize once the hook agent is up: hides hook frames from stack traces. */
	static void onHooksReady()
	{
		try
		{
			HookManager.setReplacement(Throwable.class.getMethod("getStackTrace"), new StackTraceFilter());
		}
		catch (final NoSuchMethodException e)
		{
			SdkLog.warn(tag, e.getMessage(), e);
		}
	}
}
