/*
 * Tracks two maps from numeric id to timestamp, sentTimes and pendingTimes, and round-trips them
 * through JSON with decimal-string keys. updateTimes rebuilds both maps against a set of ids,
 * recordIfAbsent adds pending entries, and the getters return read-only maps. All instance methods
 * are synchronized, so the two maps change under one lock.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TimestampCache
{
	/**
	 * Always an unmodifiable map; updateTimes replaces it whole rather than mutating it.
	 */
	private Map<Long, Long> sentTimes;
	/**
	 * Mutable; only recordIfAbsent and updateTimes change it.
	 */
	private Map<Long, Long> pendingTimes;
	private static final String[] strings = {
		decode(""), decode(""), decode(""), decode(""), decode("")
	};

	TimestampCache()
	{
		this.sentTimes = Collections.EMPTY_MAP;
		this.pendingTimes = new HashMap<Long, Long>();
	}

	private TimestampCache(final Map<Long, Long> sentTimes, final Map<Long, Long> pendingTimes)
	{
		super();
		this.sentTimes = Collections.unmodifiableMap(new HashMap<Long, Long>(sentTimes));
		this.pendingTimes = new HashMap<Long, Long>(pendingTimes);
	}

	static TimestampCache fromJson(final JSONObject jsonObject) throws JSONException
	{
		final Map<Long, Long> sent = parseLongMap(TimestampCache.strings[4], jsonObject);
		final Map<Long, Long> pending = parseLongMap(TimestampCache.strings[3], jsonObject);
		return new TimestampCache(sent, pending);
	}

	private static Map<Long, Long> parseLongMap(final String key, final JSONObject jsonObject) throws JSONException
	{
		final int flowControl = StoredEvent.mode;
		// Each string key must parse as a long: "42" becomes 42L, while "4x2" raises a
		// JSONException naming that key.
		final Map<String, Long> byString = JsonConverter.toTypedMapByKey(key, jsonObject, Long.class);
		final HashMap<Long, Long> byId = new HashMap<Long, Long>();
		for (final Map.Entry<String, Long> entry : byString.entrySet())
		{
			final String entryKey = entry.getKey();
			try
			{
				byId.put(Long.parseLong(entryKey), entry.getValue());
			}
			catch (NumberFormatException ex)
			{
				throw new JSONException(TimestampCache.strings[0] + entryKey);
			}
			if (flowControl != 0)
			{
				break;
			}
		}
		return byId;
	}

	synchronized JSONObject toJson() throws JSONException
	{
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put(TimestampCache.strings[1], toJsonObject(this.sentTimes));
		jsonObject.put(TimestampCache.strings[2], toJsonObject(this.pendingTimes));
		return jsonObject;
	}

	private synchronized JSONObject toJsonObject(final Map<Long, Long> map)
	{
		final int flowControl = StoredEvent.mode;
		final HashMap<String, Long> byString = new HashMap<String, Long>();
		for (final Map.Entry<Long, Long> entry : map.entrySet())
		{
			// JSON object keys are strings, so ids are written in decimal and parseLongMap turns
			// them back into longs.
			byString.put(String.valueOf(entry.getKey()), entry.getValue());
			if (flowControl != 0)
			{
				break;
			}
		}
		return new JSONObject(byString);
	}

	synchronized boolean updateTimes(final Set<Long> ids, final long time)
	{
		final int flowControl = StoredEvent.mode;
		// Keeps only the given ids: a known id keeps its old sent time, a new one gets time, and a
		// pending entry survives only if listed. Example: sent {1:100}, pending {1:90, 2:95}, ids
		// {1,3}, time 200 give sent {1:100, 3:200}, pending {1:90}. A null set empties both.
		final HashMap<Long, Long> newSentTimes = new HashMap<Long, Long>();
		final HashMap<Long, Long> newPendingTimes = new HashMap<Long, Long>();
		if (ids != null)
		{
			final Iterator<Long> iterator = ids.iterator();
			do
			{
				if (!iterator.hasNext())
				{
					break;
				}
				final Long id = iterator.next();
				storeSentTime: {
					if (this.sentTimes.containsKey(id))
					{
						newSentTimes.put(id, this.sentTimes.get(id));
						if (flowControl == 0)
						{
							break storeSentTime;
						}
					}
					newSentTimes.put(id, time);
				}
				if (this.pendingTimes.containsKey(id))
				{
					newPendingTimes.put(id, this.pendingTimes.get(id));
				}
			}
			while (flowControl == 0);
		}
		boolean changed = false;
		// Map.equals compares contents, so a field is replaced and true returned only when its
		// entries actually differ.
		if (!this.sentTimes.equals(newSentTimes))
		{
			this.sentTimes = Collections.unmodifiableMap(newSentTimes);
			changed = true;
		}
		if (!this.pendingTimes.equals(newPendingTimes))
		{
			this.pendingTimes = newPendingTimes;
			changed = true;
		}
		return changed;
	}

	synchronized boolean recordIfAbsent(final long id, final long startTime, final long recordTime)
	{
		try
		{
			// An existing entry is never overwritten, so the first recordTime stored for an id is
			// kept.
			if (!this.pendingTimes.containsKey(id))
			{
				this.pendingTimes.put(id, recordTime);
				return true;
			}
		}
		catch (NumberFormatException ex)
		{
			throw ex;
		}
		return false;
	}

	synchronized boolean hasEntry(final long id)
	{
		return this.pendingTimes.containsKey(id);
	}

	synchronized Map<Long, Long> getSentTimes()
	{
		// Returned directly because the field is unmodifiable; a later updateTimes swaps the
		// field, so a held reference keeps the old entries.
		return this.sentTimes;
	}

	synchronized Map<Long, Long> getPendingTimes()
	{
		// A fresh view on each call that shows later recordIfAbsent writes but not a map replaced
		// by updateTimes.
		return Collections.unmodifiableMap(this.pendingTimes);
	}

	// Strings are stored XOR-encoded with a repeating five-value key.
	private static String decode(final String value)
	{
		final char[] chars = value.toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			final int key;
			switch (index % 5)
			{
			case 0:
				key = 11;
				break;
			case 1:
				key = 89;
				break;
			case 2:
				key = 2;
				break;
			case 3:
				key = 75;
				break;
			default:
				key = 36;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
