package com.apptimize;

/** Gives each thread its own depth counter, starting at zero. */
class ThreadLocalFactory extends ThreadLocal<ThreadState>
{
	final ReentrancyCounter owner;

	ThreadLocalFactory(final ReentrancyCounter owner)
	{
		this.owner = owner;
	}

	@Override
	protected ThreadState initialValue()
	{
		return new ThreadState(this);
	}
}
