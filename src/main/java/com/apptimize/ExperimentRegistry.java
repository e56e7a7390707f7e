package com.apptimize;

/** What the server's refresh command reloads. */
public interface ExperimentRegistry
{
	void refresh();
}
