package com.apptimize;

/** Why a metadata wait was started. */
enum TriggerReason
{
	SETUP, UPDATE;

	String getMessage()
	{
		return name();
	}
}
