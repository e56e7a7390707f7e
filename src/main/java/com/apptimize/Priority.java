package com.apptimize;

/** How soon a submitted event goes to the server. */
enum Priority
{
	/** With the next periodic flush. */
	NORMAL,
	/** Flushed to storage and uploaded right away. */
	IMMEDIATE
}
