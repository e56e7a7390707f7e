package com.apptimize;

import android.os.Message;

/** Something that a MessageRunnable hands a message to. */
interface Handler3
{
	void dispatch(Message message);
}
