package com.apptimize.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in for the dashboard's editor server, for the tests: a WebSocket (RFC 6455) server on
 * 127.0.0.1 (ephemeral port) that takes one client, records the text messages the client sends
 * and sends it text messages. Only what the SDK's editor channel needs: handshake, masked client
 * text frames in, unmasked text frames out, ping and close.
 */
public final class EditorServer implements Closeable
{
	private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	private final ServerSocket server;
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	private final CountDownLatch connected = new CountDownLatch(1);
	private final Map<String, String> headers = new HashMap<>();
	private volatile Socket socket;

	public EditorServer() throws IOException
	{
		this.server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final Thread thread = new Thread(this::serve, "EditorServer");
		thread.setDaemon(true);
		thread.start();
	}

	/** The address for the SDK's Properties, e.g. url("ws"). */
	public String url(final String scheme)
	{
		return scheme + "://127.0.0.1:" + this.server.getLocalPort() + "/";
	}

	public boolean awaitClient(final long millis) throws InterruptedException
	{
		return this.connected.await(millis, TimeUnit.MILLISECONDS);
	}

	/** A handshake request header of the client (names in lower case), once it has connected. */
	public synchronized String header(final String name)
	{
		return this.headers.get(name.toLowerCase(Locale.ROOT));
	}

	/** The next text message from the client, or null after the wait. */
	public String nextMessage(final long millis) throws InterruptedException
	{
		return this.received.poll(millis, TimeUnit.MILLISECONDS);
	}

	public synchronized void send(final String text) throws IOException
	{
		writeFrame(1, text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void close() throws IOException
	{
		this.server.close();
		final Socket s = this.socket;
		if (s != null)
		{
			s.close();
		}
	}

	private void serve()
	{
		try (Socket s = this.server.accept())
		{
			final DataInputStream in = new DataInputStream(s.getInputStream());
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
			{
				final int colon = line.indexOf(':');
				if (colon > 0)
				{
					synchronized (this)
					{
						this.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
					}
				}
			}
			final String key = header("Sec-WebSocket-Key");
			final String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
					.digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
			final OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
					+ accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			this.socket = s;
			this.connected.countDown();
			readFrames(in);
		}
		catch (final IOException | NoSuchAlgorithmException e)
		{
			// the client or the test closed the connection
		}
	}

	private void readFrames(final DataInputStream in) throws IOException
	{
		final ByteArrayOutputStream message = new ByteArrayOutputStream();
		while (true)
		{
			final int b0 = in.readUnsignedByte();
			final int b1 = in.readUnsignedByte();
			long length = b1 & 0x7f;
			if (length == 126)
			{
				length = in.readUnsignedShort();
			}
			else if (length == 127)
			{
				length = in.readLong();
			}
			final byte[] mask = new byte[4];
			// A client frame without the mask bit is accepted here and read as is, unlike RFC
			// 6455, under which a server must close the connection on an unmasked client frame.
			if ((b1 & 0x80) != 0)
			{
				in.readFully(mask);
			}
			final byte[] payload = new byte[(int) length];
			in.readFully(payload);
			for (int i = 0; i < payload.length; i++)
			{
				payload[i] ^= mask[i % 4];
			}
			// The three reserved bits of b0 are never checked, whereas RFC 6455 fails the
			// connection when one is set without a negotiated extension.
			final int opcode = b0 & 0x0f;
			if (opcode == 8)
			{
				synchronized (this)
				{
					writeFrame(8, payload);
				}
				return;
			}
			if (opcode == 9)
			{
				synchronized (this)
				{
					writeFrame(10, payload);
				}
			}
			else if (opcode < 8)
			{
				// Each opcode below 8 is appended as data, including the reserved 3 to 7 and a
				// continuation with no message open; RFC 6455 fails the connection on these
				// instead.
				message.write(payload, 0, payload.length);
				if ((b0 & 0x80) != 0)
				{
					this.received.add(message.toString(StandardCharsets.UTF_8.name()));
					message.reset();
				}
			}
		}
	}

	/** An unmasked, final server frame. */
	private void writeFrame(final int opcode, final byte[] payload) throws IOException
	{
		final OutputStream out = this.socket.getOutputStream();
		out.write(0x80 | opcode);
		if (payload.length < 126)
		{
			out.write(payload.length);
		}
		else if (payload.length < 65536)
		{
			out.write(126);
			out.write(payload.length >>> 8);
			out.write(payload.length & 0xff);
		}
		else
		{
			out.write(127);
			for (int shift = 56; shift >= 0; shift -= 8)
			{
				out.write((int) ((long) payload.length >>> shift) & 0xff);
			}
		}
		out.write(payload);
		out.flush();
	}

	private static String readLine(final DataInputStream in) throws IOException
	{
		final ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read())
		{
			if (b < 0)
			{
				throw new IOException("end of stream in the handshake");
			}
			if (b != '\r')
			{
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.UTF_8.name());
	}
}
