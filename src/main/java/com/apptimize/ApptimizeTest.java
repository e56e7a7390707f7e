package com.apptimize;

/**
 * A code-block test: subclasses add one public no-argument method per variant;
 * baseline() runs when no variant applies.
 */
public abstract class ApptimizeTest
{
	public abstract void baseline();
}
