/*
 * connect queues the handshake on the single writer thread, which opens a plain or TLS socket,
 * sends the upgrade request and, on a 101 reply, stores the socket under the lock and starts a
 * daemon reader thread. send and close queue onto that same thread, so no frame goes out before
 * the handshake or after the close task. The volatile closed flag and the lock let close, the
 * reader and fail meet without reporting callbacks after close.
 */
package com.apptimize;

import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

/**
 * A WebSocket client (RFC 6455) over java.net.Socket, for ws:// and wss:// URIs. The handshake
 * and the frame writes (FrameWriter) run in order on one writer thread; a reader thread reads
 * the frames and reports them to the ConnectionListener.
 */
final class SocketConnection implements Connection
{
	private static final SecureRandom random = new SecureRandom();

	final Object lock = new Object();
	final ConnectionListener listener;
	Socket socket;
	private final URI uri;
	private final List<Pair<String, String>> headers;
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	private volatile boolean closed;

	SocketConnection(final URI uri, final ConnectionListener listener, final List<Pair<String, String>> headers)
	{
		this.uri = uri;
		this.listener = listener;
		this.headers = headers;
	}

	@Override
	public void connect()
	{
		this.writer.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					handshake();
				}
				catch (final Exception e)
				{
					fail(e);
				}
			}
		});
	}

	@Override
	public void send(final String text)
	{
		sendFrame(1, text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void close()
	{
		// Set before the close task is queued, so the reader loop stops and fail reports nothing
		// when the socket is closed under a blocking read.
		this.closed = true;
		this.writer.execute(new Runnable()
		{
			@Override
			public void run()
			{
				closeSocket();
			}
		});
		// shutdown lets queued frames and the close task finish, and makes sendFrame drop any
		// later frames.
		this.writer.shutdown();
	}

	private void sendFrame(final int opcode, final byte[] payload)
	{
		if (!this.writer.isShutdown())
		{
			this.writer.execute(new FrameWriter(this, frame(opcode, payload)));
		}
	}

	/** A final, masked client frame. */
	private static byte[] frame(final int opcode, final byte[] payload)
	{
		// Capacity 14 covers the largest header: two bytes, eight of length and four of mask.
		final ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + 14);
		// 0x80 sets FIN, so each frame is a whole message; the length byte also carries the mask
		// bit, since client frames must be masked.
		out.write(0x80 | opcode);
		if (payload.length < 126)
		{
			out.write(0x80 | payload.length);
		}
		else if (payload.length < 65536)
		{
			// For 126 to 65535 bytes the length follows as two big-endian bytes; 300 gives 0xFE,
			// 0x01, 0x2C, since write keeps only the low eight bits.
			out.write(0x80 | 126);
			out.write(payload.length >>> 8);
			out.write(payload.length);
		}
		else
		{
			out.write(0x80 | 127);
			out.write(ByteBuffer.allocate(8).putLong(payload.length).array(), 0, 8);
		}
		final byte[] mask = new byte[4];
		random.nextBytes(mask);
		out.write(mask, 0, 4);
		for (int i = 0; i < payload.length; i++)
		{
			out.write(payload[i] ^ mask[i % 4]);
		}
		return out.toByteArray();
	}

	private void handshake() throws IOException
	{
		if (this.uri.getHost() == null)
		{
			throw new IOException(this.uri.toString());
		}
		final boolean secure = "wss".equalsIgnoreCase(this.uri.getScheme());
		// Without an explicit port, wss uses 443 and anything else 80.
		final int port = this.uri.getPort() != -1 ? this.uri.getPort() : secure ? 443 : 80;
		final Socket socket = secure ? SSLSocketFactory.getDefault().createSocket(this.uri.getHost(), port)
				: new Socket(this.uri.getHost(), port);
		final byte[] nonce = new byte[16];
		random.nextBytes(nonce);
		final StringBuilder request = new StringBuilder();
		final String path = this.uri.getRawPath() == null || this.uri.getRawPath().isEmpty() ? "/" : this.uri.getRawPath();
		request.append("GET ").append(path).append(this.uri.getRawQuery() == null ? "" : "?" + this.uri.getRawQuery())
				.append(" HTTP/1.1\r\nHost: ").append(this.uri.getHost()).append(':').append(port)
				.append("\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Key: ")
				.append(Base64.getEncoder().encodeToString(nonce)).append("\r\n");
		for (final Pair<String, String> header : this.headers)
		{
			request.append(header.first).append(": ").append(header.second).append("\r\n");
		}
		request.append("\r\n");
		final OutputStream out = socket.getOutputStream();
		out.write(request.toString().getBytes(StandardCharsets.UTF_8));
		out.flush();

		// The reader thread later reads frames from this same buffered stream, because the buffer
		// may already hold frame bytes sent right after the headers.
		final ExactDataInputStream in = new ExactDataInputStream(new BufferedInputStream(socket.getInputStream()));
		final StatusLine status = StatusLine.parse(readLine(in));
		while (!readLine(in).isEmpty())
		{
			// the response headers are not needed
		}
		// A non-101 reply goes to onError with the server's code and reason, not to onFailure, and
		// no reader starts.
		if (status.statusCode != 101)
		{
			socket.close();
			this.listener.onError(status.statusCode, status.reasonPhrase);
			return;
		}
		synchronized (this.lock)
		{
			// close may have run while the handshake was in flight; the new socket is then closed
			// here and onOpen never fires.
			if (this.closed)
			{
				socket.close();
				return;
			}
			this.socket = socket;
		}
		this.listener.onOpen();
		final Thread reader = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					readFrames(in);
				}
				catch (final Exception e)
				{
					fail(e);
				}
			}
		}, SocketConnection.class.getSimpleName());
		reader.setDaemon(true);
		reader.start();
	}

	private static String readLine(final ExactDataInputStream in) throws IOException
	{
		final ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		// Lines end at LF and CR bytes are dropped; end of stream before LF throws with the
		// partial line.
		while ((b = in.read()) != '\n')
		{
			if (b == -1)
			{
				throw new IOException(line.toString());
			}
			if (b != '\r')
			{
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.UTF_8.name());
	}

	private void readFrames(final ExactDataInputStream in) throws IOException
	{
		final ByteArrayOutputStream message = new ByteArrayOutputStream();
		int messageOpcode = 0;
		while (!this.closed)
		{
			final int b0 = in.readUnsignedByte();
			final int b1 = in.readUnsignedByte();
			// 126 means a 16-bit length follows and 127 a 64-bit one; either is cast to int for
			// the read.
			long length = b1 & 0x7f;
			if (length == 126)
			{
				length = in.readUnsignedShort();
			}
			else if (length == 127)
			{
				length = in.readLong();
			}
			final byte[] mask = (b1 & 0x80) != 0 ? in.readFully(4) : null;
			final byte[] payload = in.readFully((int) length);
			if (mask != null)
			{
				for (int i = 0; i < payload.length; i++)
				{
					payload[i] ^= mask[i % 4];
				}
			}
			final int opcode = b0 & 0x0f;
			if (opcode == 8)
			{
				// A close frame's first two bytes are its big-endian status code, 1005 when
				// absent; the reply echoes just that code, and the reader then ends.
				final int code = payload.length >= 2 ? ((payload[0] & 0xff) << 8) | (payload[1] & 0xff) : 1005;
				final String reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
				sendFrame(8, payload.length >= 2 ? new byte[] { payload[0], payload[1] } : new byte[0]);
				if (!this.closed)
				{
					this.listener.onError(code, reason);
				}
				return;
			}
			if (opcode == 9)
			{
				// A ping is answered with a pong carrying the same payload; pongs are ignored.
				sendFrame(10, payload);
				continue;
			}
			if (opcode == 10)
			{
				continue;
			}
			// Continuation frames (opcode 0) keep the opcode of the frame that began the message,
			// so a text frame without FIN followed by a FIN continuation gives one onText with
			// both payloads.
			if (opcode != 0)
			{
				messageOpcode = opcode;
			}
			message.write(payload, 0, payload.length);
			if ((b0 & 0x80) != 0)
			{
				final byte[] data = message.toByteArray();
				message.reset();
				if (messageOpcode == 1)
				{
					this.listener.onText(new String(data, StandardCharsets.UTF_8));
				}
				else
				{
					this.listener.onData(data);
				}
			}
		}
	}

	private void fail(final Exception e)
	{
		// Also reached when close() shuts the socket under the reader; the closed check keeps that
		// from being reported as a failure.
		closeSocket();
		if (!this.closed)
		{
			this.listener.onFailure(e);
		}
	}

	private void closeSocket()
	{
		synchronized (this.lock)
		{
			// After the first call the socket is null, so repeated calls do nothing; a failing
			// close is only logged.
			if (this.socket != null)
			{
				try
				{
					this.socket.close();
				}
				catch (final IOException e)
				{
					SdkLog.debug(SocketConnection.class.getSimpleName(), this.uri.toString(), e);
				}
				this.socket = null;
			}
		}
	}
}
