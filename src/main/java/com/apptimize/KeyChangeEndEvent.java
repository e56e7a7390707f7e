package com.apptimize;

import java.util.Map;

/** The key that events were recorded under has ended: the previous key. */
final class KeyChangeEndEvent extends TrackedEvent
{
	private String previousKey;

	KeyChangeEndEvent()
	{
		super(EventType.INTERNAL);
	}

	void setPreviousKey(final String previousKey)
	{
		this.previousKey = previousKey;
	}

	@Override
	void writeData(final Map<String, Object> data)
	{
		data.put("previousKey", this.previousKey);
	}
}
