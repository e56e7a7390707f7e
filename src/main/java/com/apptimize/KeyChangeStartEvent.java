package com.apptimize;

import java.util.Map;

/** The key that events are recorded under changes: the new key. */
final class KeyChangeStartEvent extends TrackedEvent
{
	private String newKey;

	KeyChangeStartEvent()
	{
		super(EventType.INTERNAL);
	}

	void setNewKey(final String newKey)
	{
		this.newKey = newKey;
	}

	@Override
	void writeData(final Map<String, Object> data)
	{
		data.put("newKey", this.newKey);
	}
}
