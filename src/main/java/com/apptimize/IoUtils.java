package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

/** Stream, byte and hash helpers. */
final class IoUtils
{
	private IoUtils()
	{
	}

	static byte[] readFully(final InputStream input) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int count;
		while ((count = input.read(buffer)) != -1)
		{
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	static byte[] toBytes(final String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** Base64 of the UTF-8 text, so that any text travels safely in an event. */
	static String encode(final String text)
	{
		return Base64.getEncoder().encodeToString(toBytes(text));
	}

	/** A 64-bit FNV-1a hash of the map with its keys in order: equal in every process for equal maps. */
	static long computeHash(final Map<?, ?> map)
	{
		long hash = 0xcbf29ce484222325L;
		for (final byte b : toBytes(String.valueOf(new TreeMap<Object, Object>(map))))
		{
			hash ^= b & 0xff;
			hash *= 0x100000001b3L;
		}
		return hash;
	}
}
