package com.apptimize;

/** An identified metadata record. */
public interface Identifiable
{
	Long getId();
}
