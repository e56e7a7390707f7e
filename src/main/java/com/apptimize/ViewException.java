package com.apptimize;

/** A view property could not be read or written. */
class ViewException extends Exception
{
	ViewException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
