package com.apptimize;

/** When the editor server last said it is ready in this process. */
final class ServerSession
{
	private static volatile long readyTime = -1;

	private ServerSession()
	{
	}

	static void markReady()
	{
		readyTime = System.currentTimeMillis();
	}
}
