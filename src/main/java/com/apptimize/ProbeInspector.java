package com.apptimize;

/** Reads where a probe class sits at run time: its (possibly renamed) class name and its caller. */
final class ProbeInspector
{
	private ProbeInspector()
	{
	}

	/** @return the first frame of the current stack outside the probe, its outer class and this class */
	static String inspectCall(final Class<?> probe)
	{
		final Class<?> outer = probe.getEnclosingClass();
		for (final StackTraceElement frame : Thread.currentThread().getStackTrace())
		{
			final String name = frame.getClassName();
			if (!name.equals(Thread.class.getName()) && !name.equals(ProbeInspector.class.getName())
					&& !name.equals(probe.getName()) && (outer == null || !name.equals(outer.getName())))
			{
				return describe(new StackTraceElement[] { frame });
			}
		}
		return "";
	}

	static String inspectClass(final Class<?> probe)
	{
		return probe.getName();
	}

	static String describe(final StackTraceElement[] frames)
	{
		return frames.length == 0 ? "" : frames[0].getClassName() + "." + frames[0].getMethodName() + ":"
				+ frames[0].getLineNumber();
	}
}
