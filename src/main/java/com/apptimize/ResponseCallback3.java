package com.apptimize;

public interface ResponseCallback3
{
	void onData(byte[] data);
	void onText(String receivedText);
	void onError(int responseCode, String body);
	void onFailure(Exception ex);
	void onComplete();
}
