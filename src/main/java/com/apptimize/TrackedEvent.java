/*
 * Base for events of the upload pipeline. The setters fill in the key, sequence number, time and
 * uptime, and getRecord turns the event into a StoredEvent that also holds the subclass's own
 * values.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** An event of the upload pipeline (EventSequencer): what happened, when, and its place in the sequence. */
abstract class TrackedEvent
{
	private final EventType type;
	private String key;
	private long sequenceNumber;
	private long timestamp;
	private long uptime;
	/**
	 * Always the immutable empty map, because the field is final and has no setter; every record
	 * therefore carries empty attributes.
	 */
	private final Map<String, Object> attributes = Collections.emptyMap();

	TrackedEvent(final EventType type)
	{
		this.type = type;
	}

	/** Puts the event's own values into its record. */
	abstract void writeData(Map<String, Object> data);

	EventType getType()
	{
		return this.type;
	}

	void setKey(final String key)
	{
		this.key = key;
	}

	void setSequenceNumber(final long sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	long getTimestamp()
	{
		return this.timestamp;
	}

	void setTimestamp(final long timestamp)
	{
		this.timestamp = timestamp;
	}

	long getUptime()
	{
		return this.uptime;
	}

	void setUptime(final long uptime)
	{
		this.uptime = uptime;
	}

	Map<String, Object> getAttributes()
	{
		return this.attributes;
	}

	StoredEvent getRecord()
	{
		final Map<String, Object> data = new HashMap<>();
		writeData(data);
		// The recorded name is the concrete subclass's simple name, for example
		// UploadResponseEvent. Fields that were never set are written as 0 or null.
		return new StoredEvent(this.type.getKey(), getClass().getSimpleName(), this.key, this.sequenceNumber,
				this.timestamp, this.uptime, this.attributes, data);
	}
}
