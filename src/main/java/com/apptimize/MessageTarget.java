package com.apptimize;

import android.os.Message;

/** Something that a MessageRunnable hands a message to. */
interface MessageTarget
{
	void dispatch(Message message);
}
