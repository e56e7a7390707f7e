package com.apptimize;

import android.os.TransactionTooLargeException;

/** The RemoteException that a full binder buffer gives: sending again shortly may succeed. */
final class TransientError
{
	static final Class<?> type = TransactionTooLargeException.class;

	private TransientError()
	{
	}
}
