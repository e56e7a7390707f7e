package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

/** The looper of the one background thread that handles cross-process messages. */
final class LooperProvider
{
	private static LooperProvider instance;

	private final HandlerThread thread;

	private LooperProvider()
	{
		this.thread = new HandlerThread(LooperProvider.class.getSimpleName());
		this.thread.start();
	}

	static synchronized LooperProvider get()
	{
		if (instance == null)
		{
			instance = new LooperProvider();
		}
		return instance;
	}

	Looper getLooper()
	{
		return this.thread.getLooper();
	}
}
