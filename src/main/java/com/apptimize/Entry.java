package com.apptimize;

import org.json.JSONObject;

/** One change of a visual (view-path) rule; stamped with the experiment that owns it. */
public class Entry
{
	private final JSONObject data;
	private long timestamp = -1;

	public Entry()
	{
		this(new JSONObject());
	}

	Entry(final JSONObject data)
	{
		this.data = data;
	}

	public void setTimestamp(final long timestamp)
	{
		this.timestamp = timestamp;
	}

	public long getTimestamp()
	{
		return this.timestamp;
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
