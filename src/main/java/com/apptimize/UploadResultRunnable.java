/*
 * Carries an uploaded batch and its HTTP connection, so that EventSequencer.handleUploadResult
 * runs with them on whichever thread executes this Runnable.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

final class UploadResultRunnable implements Runnable
{
	private final EventSequencer sequencer;
	private final List<JSONObject> events;
	private final HttpURLConnection connection;

	UploadResultRunnable(final EventSequencer sequencer, final List<JSONObject> events, final HttpURLConnection connection)
	{
		this.sequencer = sequencer;
		this.events = events;
		this.connection = connection;
	}

	@Override
	public void run()
	{
		this.sequencer.handleUploadResult(this.events, this.connection);
	}
}
