package com.apptimize;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Fetches JSON configs by GET through ApiClient with the ETag of the last answer per URL, and
 * hands each config to the FetchCallback: the new one on 200, the cached one on 304 or when
 * the network is paused.
 */
final class ConfigFetcher
{
	private final ApiClient client;
	private final Map<String, String> tags = new HashMap<>();
	private final Map<String, JSONObject> cached = new HashMap<>();
	private FetchCallback pending;
	private String pendingHash;

	ConfigFetcher(final ApiClient client)
	{
		this.client = client;
	}

	/** @return false when the request failed */
	synchronized boolean fetch(final String url, final FetchCallback callback)
	{
		final AtomicBoolean success = new AtomicBoolean(false);
		this.pending = callback;
		this.pendingHash = Integer.toHexString(url.hashCode());
		try
		{
			this.client.requestJson(url, this.tags.get(this.pendingHash), new ConfigFetchCallback(this, success, this.pendingHash));
		}
		finally
		{
			this.pending = null;
		}
		return success.get();
	}

	void handleResponse(final JSONObject response, final HttpURLConnection connection, final String urlHash)
	{
		this.tags.put(urlHash, connection.getHeaderField("ETag"));
		this.cached.put(urlHash, response);
		this.pending.onFetched(response);
	}

	void handleFailure()
	{
		this.pending.onFailed();
	}

	void handleNotModified()
	{
		this.pending.onFetched(this.cached.get(this.pendingHash));
	}

	void handleSkipped()
	{
		this.pending.onFetched(this.cached.get(this.pendingHash));
	}
}
