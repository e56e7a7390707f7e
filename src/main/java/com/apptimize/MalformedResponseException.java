package com.apptimize;

/** A server message whose JSON does not have the expected form. */
final class MalformedResponseException extends ConfigException
{
	MalformedResponseException(final Exception cause)
	{
		super(cause.getMessage());
		initCause(cause);
	}
}
