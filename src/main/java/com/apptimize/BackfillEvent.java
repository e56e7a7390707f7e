/*
 * Holds the data of an internal event: plain setters fill five fields, the two gap setters return
 * the event so calls can be chained, and writeData copies all five into the event's data map under
 * fixed keys. A field that is never set is written as 0, or as null for the session.
 */
package com.apptimize;

import java.util.Map;

/** The clock went back: marks the gap of timestamps before an event that came too early. */
final class BackfillEvent extends TrackedEvent
{
	private long originalTimestamp;
	private long originalUptime;
	private String session;
	private long gapStart;
	private long gapEnd;

	BackfillEvent()
	{
		super(EventType.INTERNAL);
	}

	void setOriginalTimestamp(final long originalTimestamp)
	{
		this.originalTimestamp = originalTimestamp;
	}

	void setOriginalUptime(final long originalUptime)
	{
		this.originalUptime = originalUptime;
	}

	void setSession(final String session)
	{
		this.session = session;
	}

	BackfillEvent setGapStart(final long gapStart)
	{
		this.gapStart = gapStart;
		return this;
	}

	BackfillEvent setGapEnd(final long gapEnd)
	{
		this.gapEnd = gapEnd;
		return this;
	}

	@Override
	void writeData(final Map<String, Object> data)
	{
		// The original timestamp goes out under the key originalTime, not under the field's name.
		data.put("originalTime", this.originalTimestamp);
		data.put("originalUptime", this.originalUptime);
		data.put("session", this.session);
		data.put("gapStart", this.gapStart);
		data.put("gapEnd", this.gapEnd);
	}
}
