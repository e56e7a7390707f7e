package com.apptimize;

/** Refused set-up input, such as a bad Properties value. */
public class ApptimizeException extends Exception
{
	public ApptimizeException(final String message)
	{
		super(message);
	}
}
