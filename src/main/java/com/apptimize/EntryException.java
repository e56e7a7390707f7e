package com.apptimize;

/** An entry whose value cannot be read. */
class EntryException extends RuntimeException
{
	EntryException(final String message)
	{
		super(message);
	}
}
