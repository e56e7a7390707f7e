package com.apptimize;

import java.util.Map;

/** The server took a batch of events: its time (from the Date header) and the batch's sequence range. */
final class UploadResponseEvent extends TrackedEvent
{
	private long serverTime;
	private long firstSequence;
	private long lastSequence;

	UploadResponseEvent()
	{
		super(EventType.INTERNAL);
	}

	UploadResponseEvent setServerTime(final long serverTime)
	{
		this.serverTime = serverTime;
		return this;
	}

	UploadResponseEvent setFirstSequence(final long firstSequence)
	{
		this.firstSequence = firstSequence;
		return this;
	}

	UploadResponseEvent setLastSequence(final long lastSequence)
	{
		this.lastSequence = lastSequence;
		return this;
	}

	@Override
	void writeData(final Map<String, Object> data)
	{
		data.put("serverTime", this.serverTime);
		data.put("firstSequence", this.firstSequence);
		data.put("lastSequence", this.lastSequence);
	}
}
