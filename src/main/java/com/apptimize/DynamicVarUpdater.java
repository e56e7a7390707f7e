package com.apptimize;

/** Stores a dynamic variable's value on the SDK thread. */
final class DynamicVarUpdater implements Runnable
{
	final Object dynVar;
	final Object value;

	DynamicVarUpdater(final Object dynVar, final Object value)
	{
		this.dynVar = dynVar;
		this.value = value;
	}

	@Override
	public void run()
	{
		Dispatcher.post(new SetDynamicVarTask(this));
	}
}
