package com.apptimize;

/** States of the StateMachine's server connection. */
enum ConnectionState
{
	/** Not wanted: disconnect() was called or connect() never was. */
	DISCONNECTED,
	/** Wanted but not open: a connect attempt is due. */
	IDLE,
	/** A connection is opening. */
	CONNECTING,
	/** The handshake is done: messages flow. */
	CONNECTED
}
