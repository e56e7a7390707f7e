package com.apptimize;

import java.util.concurrent.CountDownLatch;

/** Runs on an EventSequencer's handler thread to show that the work posted before it is done. */
final class HandlerSyncRunnable implements Runnable
{
	private final EventSequencer sequencer;
	private final CountDownLatch latch;

	HandlerSyncRunnable(final EventSequencer sequencer, final CountDownLatch latch)
	{
		this.sequencer = sequencer;
		this.latch = latch;
	}

	@Override
	public void run()
	{
		this.latch.countDown();
	}
}
