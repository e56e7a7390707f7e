package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Sends results (test state, attributes and logged events) to the results server. */
public class Uploader
{
	private static final String TAG = Uploader.class.getSimpleName();

	private final ApiClient client;
	private ExperimentManager manager;
	private volatile boolean changed;
	private volatile boolean shutDown;

	public Uploader(final ApiClient client)
	{
		this.client = client;
	}

	public synchronized void register(final ExperimentManager manager)
	{
		this.manager = manager;
	}

	/** Uploads soon, on the background pool. */
	public void requestUpload()
	{
		final ExperimentManager target;
		synchronized (this)
		{
			target = this.manager;
		}
		if (target != null && !this.shutDown)
		{
			target.scheduleUpload();
		}
	}

	/** Marks that there are results the next upload must carry. */
	public void notifyChanged()
	{
		this.changed = true;
	}

	/** @return the connection the results were sent over, or null if nothing was sent */
	public HttpURLConnection upload(final List experiments, final PersistedConfigInfo configInfo, final Snapshot snapshot,
			final Map attributeStrings, final Map attributes, final long lastVersion, final List events,
			final ExperimentState state)
	{
		if (this.shutDown || (!this.changed && events.isEmpty() && snapshot.getTimestamp() <= lastVersion))
		{
			return null;
		}
		try
		{
			final JSONObject body = new JSONObject();
			body.put("session", configInfo.getSessionId());
			body.put("experiments", experiments.size());
			body.put("state", snapshot.toJson());
			body.put("lastVersion", lastVersion);
			body.put("attributes", new JSONObject(attributeStrings));
			body.put("userAttributes", new JSONObject(attributes));
			body.put("enrolled", new JSONArray(state == null ? null : state.getEnrolledIds()));
			body.put("events", new JSONArray(events));
			this.changed = false;
			return this.client.fetchConnection(body.toString(), null);
		}
		catch (final JSONException e)
		{
			SdkLog.warn(TAG, "results not encoded", e);
			return null;
		}
	}

	public void shutdown()
	{
		this.shutDown = true;
	}
}
