/*
 * Carries one event and its priority to the worker thread; when run there, it passes both to the
 * EventSequencer's processEvent.
 */
package com.apptimize;

final class EventRunnable implements Runnable
{
	private final EventSequencer sequencer;
	private final TrackedEvent event;
	private final Priority priority;

	EventRunnable(final EventSequencer sequencer, final TrackedEvent event, final Priority priority)
	{
		this.sequencer = sequencer;
		this.event = event;
		this.priority = priority;
	}

	@Override
	public void run()
	{
		EventSequencer.runProcessEvent(this.sequencer, this.event, this.priority);
	}
}
