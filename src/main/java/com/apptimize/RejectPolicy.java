package com.apptimize;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/** Logs and drops a task that a shut-down pool refuses. */
class RejectPolicy implements RejectedExecutionHandler
{
	@Override
	public void rejectedExecution(final Runnable runnable, final ThreadPoolExecutor executor)
	{
		SdkLog.warn(ThreadPools.tag, runnable.getClass().getName());
	}
}
