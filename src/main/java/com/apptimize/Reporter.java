package com.apptimize;

/** Replays a state call that another process made on the dispatcher registered under one key. */
final class Reporter
{
	private final SessionRegistry sink;
	private final ReflectiveEventDispatcher dispatcher;

	Reporter(final SessionRegistry sink, final ReflectiveEventDispatcher dispatcher)
	{
		this.sink = sink;
		this.dispatcher = dispatcher;
	}

	long report(final String channel, final Object[] args)
	{
		return this.dispatcher.invokeForResult(channel, args);
	}

	SessionRegistry getSink()
	{
		return this.sink;
	}
}
