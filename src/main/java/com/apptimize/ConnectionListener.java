/*
 * Callbacks for a connection's opening, incoming bytes or text, and errors.
 */
package com.apptimize;

public interface ConnectionListener
{
	void onData(byte[] data);
	void onText(String receivedText);
	void onError(int code, String reason);
	void onFailure(Exception ex);
	void onOpen();
}
