package com.apptimize;

/** Facade call: track an event with a value; the work runs on the SDK thread. */
final class EventTrackCall implements Runnable
{
	final String eventName;
	final double value;

	EventTrackCall(final String eventName, final double value)
	{
		this.eventName = eventName;
		this.value = value;
	}

	@Override
	public void run()
	{
		Dispatcher.post(new LogEventTask(this));
	}
}
