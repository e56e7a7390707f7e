package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/** Keeps the connection of a successful sync request so that its caller can read the headers. */
final class ConnectionCapture implements ResponseCallback<JSONObject>
{
	private final AtomicReference<HttpURLConnection> result;

	ConnectionCapture(final ApiClient client, final AtomicReference<HttpURLConnection> result)
	{
		this.result = result;
	}

	@Override
	public void onSkipped()
	{
		this.result.set(null);
	}

	@Override
	public void onNotModified()
	{
		this.result.set(null);
	}

	@Override
	public void onSuccess(final JSONObject response, final HttpURLConnection connection)
	{
		this.result.set(connection);
	}

	@Override
	public void onFailure()
	{
		this.result.set(null);
	}
}
