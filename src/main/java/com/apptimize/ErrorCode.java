package com.apptimize;

import java.util.Locale;

/** Kinds of SDK problems that the EventRecorder reports to the server. */
public enum ErrorCode
{
	CACHED_CONFIG, CERTIFICATE_MISMATCH, DEVICE_EXCLUDED, DUPLICATE_NAME, EMPTY_REQUEST_BODY,
	INVALID_VARIABLE, JSON_FAILURE, MESSAGE, MISSING_CLASS, NOTIFY, VARIABLE_FETCH_FAILED, WARNING;

	/** The event name the problem is recorded under. */
	public String getName()
	{
		return this.name().toLowerCase(Locale.US);
	}
}
