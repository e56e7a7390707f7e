package com.apptimize;

/** How EventDispatcher delivers a queued event: now, or posted to the main thread. */
enum DispatchMode
{
	IMMEDIATE, DEFERRED
}
