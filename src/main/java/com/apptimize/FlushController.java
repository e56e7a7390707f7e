package com.apptimize;

/** Holds what a FlushTask flushes: the registry whose tracked changes go out to other processes. */
final class FlushController
{
	final SessionRegistry flushable;

	FlushController(final SessionRegistry flushable)
	{
		this.flushable = flushable;
	}
}
