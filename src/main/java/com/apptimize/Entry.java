package com.apptimize;

import org.json.JSONObject;

/** One change of a visual (view-path) rule; stamped with the experiment that owns it. */
public class Entry
{
	private final JSONObject data;
	private long experimentId = -1;

	public Entry()
	{
		this(new JSONObject());
	}

	Entry(final JSONObject data)
	{
		this.data = data;
	}

	public void setExperimentId(final long experimentId)
	{
		this.experimentId = experimentId;
	}

	public long getExperimentId()
	{
		return this.experimentId;
	}

	public JSONObject toJson()
	{
		return this.data;
	}

	static Entry fromJson(final JSONObject json) throws org.json.JSONException
	{
		return json.has("name") ? new KeyedEntry(json.optString("name"), json.opt("value")) : new Entry(json);
	}
}
