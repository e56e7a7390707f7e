package com.apptimize;

/** Whether the editor server has said it is ready in this process, and when. */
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

	static boolean isReady()
	{
		return readyTime >= 0;
	}
}
