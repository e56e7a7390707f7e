/*
 * Runs an Android looper on a daemon thread; awaitLooper blocks its caller until run() has
 * prepared the looper, so start() must be called first.
 */
package com.apptimize;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/** A looper thread for an EventSequencer; awaitLooper() waits until its looper runs. */
final class WorkerThread extends Thread
{
	private final CountDownLatch started = new CountDownLatch(1);
	private volatile Looper looper;

	WorkerThread(final EventSequencer sequencer)
	{
		super(EventManager.TAG);
		setDaemon(true);
	}

	@Override
	public void run()
	{
		Looper.prepare();
		this.looper = Looper.myLooper();
		this.started.countDown();
		Looper.loop();
	}

	Looper awaitLooper()
	{
		boolean interrupted = false;
		// The loop tests the looper field, not the latch, so an interrupt while waiting just
		// retries; the interrupt flag is restored once the looper is set.
		while (this.looper == null)
		{
			try
			{
				this.started.await();
			}
			catch (final InterruptedException e)
			{
				interrupted = true;
			}
		}
		if (interrupted)
		{
			Thread.currentThread().interrupt();
		}
		return this.looper;
	}
}
