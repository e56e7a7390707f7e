package com.apptimize;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the connection to the editor server open while it is wanted: connects, reconnects
 * RETRY_MS after a failure or a close, and hands each JSON message to the StateListener.
 */
final class StateMachine implements ConnectionListener
{
	static final long RETRY_MS = 5000;
	private static final String TAG = StateMachine.class.getSimpleName();

	private final URI endpoint;
	private final ConnectionFactory factory;
	private final StateListener listener;
	private final Scheduler idleCheck;
	ConnectionState state = ConnectionState.DISCONNECTED;
	private Connection connection;

	StateMachine(final String endpoint, final ConnectionFactory factory, final StateListener listener,
			final Environment environment)
	{
		this.endpoint = URI.create(endpoint);
		this.factory = factory;
		this.listener = listener;
		this.idleCheck = environment.getTaskFactory().newTask(new IdleCheckTask(this));
	}

	synchronized void connect()
	{
		if (this.state == ConnectionState.DISCONNECTED)
		{
			this.state = ConnectionState.IDLE;
			this.idleCheck.runNow();
		}
	}

	void disconnect()
	{
		final boolean closed;
		synchronized (this)
		{
			this.state = ConnectionState.DISCONNECTED;
			closed = closeConnection();
		}
		if (closed)
		{
			this.listener.onDisconnected();
		}
	}

	/** Drops the current connection and connects again after RETRY_MS, if still wanted. */
	void resetConnection()
	{
		final boolean closed;
		synchronized (this)
		{
			closed = closeConnection();
			if (this.state != ConnectionState.DISCONNECTED)
			{
				this.state = ConnectionState.IDLE;
				this.idleCheck.schedule(RETRY_MS);
			}
		}
		if (closed)
		{
			this.listener.onDisconnected();
		}
	}

	synchronized String describeConnection()
	{
		return this.state + " " + this.endpoint;
	}

	synchronized boolean isConnected()
	{
		return this.state == ConnectionState.CONNECTED;
	}

	synchronized void send(final JSONObject message)
	{
		if (this.connection != null)
		{
			this.connection.send(message.toString());
		}
	}

	/** Called by IdleCheckTask while idle: opens a new connection. */
	void onIdle()
	{
		this.state = ConnectionState.CONNECTING;
		this.connection = this.factory.create(this.endpoint, this, this.listener.headers());
		this.connection.connect();
	}

	/** @return whether there was a connection; the listener is told outside this lock */
	private boolean closeConnection()
	{
		if (this.connection == null)
		{
			return false;
		}
		this.connection.close();
		this.connection = null;
		return true;
	}

	@Override
	public synchronized void onOpen()
	{
		if (this.state == ConnectionState.CONNECTING)
		{
			this.state = ConnectionState.CONNECTED;
		}
	}

	@Override
	public void onText(final String receivedText)
	{
		final JSONObject message;
		try
		{
			message = new JSONObject(receivedText);
		}
		catch (final JSONException e)
		{
			SdkLog.warn(TAG, receivedText, e);
			resetConnection();
			return;
		}
		this.listener.onMessage(message);
	}

	@Override
	public void onData(final byte[] data)
	{
		onText(new String(data, StandardCharsets.UTF_8));
	}

	/** The server refused the handshake or closed the connection. */
	@Override
	public void onError(final int code, final String reason)
	{
		SdkLog.info(TAG, code + " " + reason);
		resetConnection();
	}

	@Override
	public void onFailure(final Exception ex)
	{
		SdkLog.warn(TAG, this.endpoint.toString(), ex);
		resetConnection();
	}
}
