package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/** The side of multi-process state sharing that a process talks to through its Messenger. */
public abstract class MessageBroadcaster
{
	/** Tells the other processes that the state under a key changed; stateId identifies the new state. */
	public abstract void notifyChanged(String sessionId, long stateId);

	public abstract Messenger getMessenger();

	public abstract void handleMessage(Message msg);

	public abstract void broadcastMessage(Message msg);
}
