/*
 * Returns a thread's id, boxed as a Long.
 */
package com.apptimize;

final class ThreadHelper
{
	private ThreadHelper()
	{
	}

	static Long getId(final Thread thread)
	{
		return thread.getId();
	}
}
