package com.apptimize;

/** A TaskExecutor's task: runs it, logging a throw under the executor's tag. */
class ExecutionWrapper implements Runnable
{
	final TaskExecutor executor;
	final Runnable runnable;

	ExecutionWrapper(final TaskExecutor executor, final Runnable runnable)
	{
		this.executor = executor;
		this.runnable = runnable;
	}

	@Override
	public void run()
	{
		try
		{
			new WrappedTaskRunner(this).run();
		}
		catch (final Throwable t)
		{
			SdkLog.error(TaskExecutor.TAG, this.runnable.getClass().getName(), t);
		}
	}
}
