package com.apptimize;

/** An event for a receiver, kept until it can be delivered. */
final class QueuedEvent<R, E>
{
	interface Receiver<R, E>
	{
		void onEvent(R receiver, E event);
	}

	final R receiver;
	final E event;
	final Receiver<R, E> handler;

	QueuedEvent(final R receiver, final E event, final Receiver<R, E> handler)
	{
		this.receiver = receiver;
		this.event = event;
		this.handler = handler;
	}

	void deliver()
	{
		this.handler.onEvent(this.receiver, this.event);
	}
}
