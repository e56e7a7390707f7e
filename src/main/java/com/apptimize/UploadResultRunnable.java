package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

final class UploadResultRunnable implements Runnable
{
	private final EventSequencer task;
	private final List<JSONObject> events;
	private final HttpURLConnection connection;

	UploadResultRunnable(final EventSequencer task, final List<JSONObject> events, final HttpURLConnection connection)
	{
		this.task = task;
		this.events = events;
		this.connection = connection;
	}

	@Override
	public void run()
	{
		this.task.handleUploadResult(this.events, this.connection);
	}
}
