package com.apptimize;

import java.util.concurrent.Executor;

/** Runs nodes on its executor. */
class NodeScheduler
{
	private final Executor executor;

	NodeScheduler(final Executor executor)
	{
		this.executor = executor;
	}

	void schedule(final Node node)
	{
		Invoker.execute(this.executor, new NodeRunTask(this, node));
	}
}
