package com.apptimize;

import java.net.HttpURLConnection;

/** Outcome of one ApiClient request. */
interface ResponseCallback<T>
{
	/** The request was not made: the network is paused or unavailable. */
	void onSkipped();

	/** The server answered 304: the cached copy is still current. */
	void onNotModified();

	void onSuccess(T response, HttpURLConnection connection);

	void onFailure();
}
