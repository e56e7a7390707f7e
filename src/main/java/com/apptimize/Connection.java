package com.apptimize;

/** A message connection to the server made by a ConnectionFactory; it reports to its ConnectionListener. */
interface Connection
{
	/** Opens the connection in the background; onOpen reports it open. */
	void connect();

	void send(String text);

	void close();
}
