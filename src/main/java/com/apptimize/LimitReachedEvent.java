package com.apptimize;

import java.util.Map;

/** Too many events wait for upload: later ones are dropped until the upload catches up. */
final class LimitReachedEvent extends TrackedEvent
{
	private int eventCount;

	LimitReachedEvent()
	{
		super(EventType.INTERNAL);
	}

	void setEventCount(final int eventCount)
	{
		this.eventCount = eventCount;
	}

	@Override
	void writeData(final Map<String, Object> data)
	{
		data.put("eventCount", this.eventCount);
	}
}
