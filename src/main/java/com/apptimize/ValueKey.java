package com.apptimize;

/** The kinds of attributes kept in the attribute store. */
public enum ValueKey
{
	USER, FLAGS, DEVICE, PARTICIPATION, SESSION, PLATFORM, CUSTOM, SEGMENT
}
