/*
 * Returns a new LimitReachedEvent on each call; the caller sets its eventCount.
 */
package com.apptimize;

final class LimitReachedEventFactory
{
	private LimitReachedEventFactory()
	{
	}

	static LimitReachedEvent create()
	{
		return new LimitReachedEvent();
	}
}
