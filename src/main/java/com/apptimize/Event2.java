package com.apptimize;

/** An identified metadata record. */
public interface Event2
{
	Long getId();
}
