/*
 * Handles each message on the given looper by running a new MessageDispatcher over it at once, on
 * the same thread. handleUnknown lets package code fall back to Handler's default handleMessage,
 * which the override here hides.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Receives the messages of the other processes for a MessengerBroadcaster. */
final class BroadcastHandler extends Handler
{
	final MessengerBroadcaster target;

	BroadcastHandler(final MessengerBroadcaster target, final Looper looper)
	{
		super(looper);
		this.target = target;
	}

	@Override
	public void handleMessage(final Message msg)
	{
		new MessageDispatcher(this, msg).run();
	}

	static void handleUnknown(final BroadcastHandler handler, final Message msg)
	{
		handler.handleOther(msg);
	}

	private void handleOther(final Message msg)
	{
		super.handleMessage(msg);
	}
}
