package com.apptimize;

/** A message connection to the server made by a ConnectionFactory; it reports to its ResponseCallback3. */
interface Connection
{
	/** Opens the connection in the background; onComplete reports it open. */
	void connect();

	void send(String text);

	void close();
}
