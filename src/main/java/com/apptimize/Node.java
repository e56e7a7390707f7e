package com.apptimize;

/** A unit of work a NodeScheduler runs. */
interface Node
{
	void execute();
}
