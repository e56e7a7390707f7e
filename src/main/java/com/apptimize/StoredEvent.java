/*
 * Holds one event's fields and writes them as a JSON object. The static readers pull single fields
 * back out of such objects and throw JSONException when a required field is missing or has the
 * wrong type.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored form of an event, and the readers of its JSON:
 * {"type", "name", "key", "seq", "time", "uptime", "attributes": {...}, "data": {...}}.
 */
final class StoredEvent
{
	static final int mode = 0;

	private final String type;
	private final String name;
	private final String key;
	private final long sequence;
	private final long timestamp;
	private final long uptime;
	private final Map<String, Object> attributes;
	private final Map<String, Object> data;

	StoredEvent(final String type, final String name, final String key, final long sequence, final long timestamp,
			final long uptime, final Map<String, Object> attributes, final Map<String, Object> data)
	{
		this.type = type;
		this.name = name;
		this.key = key;
		this.sequence = sequence;
		this.timestamp = timestamp;
		this.uptime = uptime;
		this.attributes = attributes;
		this.data = data;
	}

	JSONObject toJson() throws JSONException
	{
		// A null key is written as JSONObject.NULL, so the field is always present; keyOf turns it
		// back into null.
		return new JSONObject().put("type", this.type).put("name", this.name)
				.put("key", this.key == null ? JSONObject.NULL : this.key)
				.put("seq", this.sequence).put("time", this.timestamp).put("uptime", this.uptime)
				.put("attributes", new JSONObject(this.attributes)).put("data", new JSONObject(this.data));
	}

	static long sequenceOf(final JSONObject event) throws JSONException
	{
		// getLong throws when seq is missing or cannot be read as a number.
		return event.getLong("seq");
	}

	static long timestampOf(final JSONObject event) throws JSONException
	{
		return event.getLong("time");
	}

	static String keyOf(final JSONObject event) throws JSONException
	{
		// isNull is true both for JSONObject.NULL and for an absent key, so either case reads as
		// null.
		return event.isNull("key") ? null : event.getString("key");
	}

	static Map<String, Object> attributesOf(final JSONObject event) throws JSONException
	{
		return JsonConverter.toStringMap(event.getJSONObject("attributes"));
	}
}
