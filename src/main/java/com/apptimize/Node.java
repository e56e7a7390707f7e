package com.apptimize;

/** A unit of work that a NodeRunTask runs. */
interface Node
{
	void execute();
}
