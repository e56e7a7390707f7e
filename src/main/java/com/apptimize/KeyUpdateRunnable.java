/*
 * Holds a sequencer and a key, so that EventSequencer.runUpdateKey can run later on whichever
 * thread executes this runnable.
 */
package com.apptimize;

final class KeyUpdateRunnable implements Runnable
{
	private final EventSequencer sequencer;
	private final String key;

	KeyUpdateRunnable(final EventSequencer sequencer, final String key)
	{
		this.sequencer = sequencer;
		this.key = key;
	}

	@Override
	public void run()
	{
		EventSequencer.runUpdateKey(this.sequencer, this.key);
	}
}
