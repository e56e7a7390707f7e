package com.apptimize;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** ServerMessenger's side of its StateMachine: who we are, and what arrives. */
final class StateListener
{
	private final ServerMessenger messenger;

	StateListener(final ServerMessenger messenger)
	{
		this.messenger = messenger;
	}

	/** The handshake headers that name the app, its environment and the device. */
	List<Pair<String, String>> headers()
	{
		final List<Pair<String, String>> headers = new ArrayList<>();
		headers.add(Pair.create("appKey", this.messenger.appKey));
		headers.add(Pair.create("environment", this.messenger.environment));
		headers.add(Pair.create("deviceId", this.messenger.deviceId));
		return headers;
	}

	void onMessage(final JSONObject message)
	{
		this.messenger.handleServerMessage(message, this.messenger.env);
	}

	/** The connection is gone: messages are queued until the server says it is ready again. */
	void onDisconnected()
	{
		this.messenger.setServerReady(false);
	}
}
