package com.apptimize;

/** How EventDispatcher delivers a queued event: posted to the main thread. */
enum DispatchMode
{
	DEFERRED
}
