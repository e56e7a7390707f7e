package com.apptimize;

final class EventRunnable implements Runnable
{
	private final EventSequencer task;
	private final TrackedEvent event;
	private final Priority priority;

	EventRunnable(final EventSequencer task, final TrackedEvent event, final Priority priority)
	{
		this.task = task;
		this.event = event;
		this.priority = priority;
	}

	@Override
	public void run()
	{
		EventSequencer.runProcessEvent(this.task, this.event, this.priority);
	}
}
