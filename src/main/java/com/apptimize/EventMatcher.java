package com.apptimize;

/** A test on experiment variants. */
abstract class EventMatcher
{
	public abstract boolean matches(Event event);
}
