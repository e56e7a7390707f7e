package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Registers a variable on the SDK thread and returns the registered instance. */
final class VariableRegistration implements Invocation<ApptimizeVar>
{
	final ApptimizeVar apptimizeVar;

	VariableRegistration(final ApptimizeVar apptimizeVar)
	{
		this.apptimizeVar = apptimizeVar;
	}

	@Override
	public ApptimizeVar invoke()
	{
		final AtomicReference<ApptimizeVar> result = new AtomicReference<ApptimizeVar>(this.apptimizeVar);
		Dispatcher.runAndWait(new ApptimizeVarRunnable(this, result));
		return result.get();
	}
}
