/*
 * Pairs a variant's Event with its Metrics and a stopped flag, and round-trips all three through
 * JSON. merge builds a new entry for an updated definition but hands over the same Metrics object,
 * so counters keep accumulating across definition changes.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The state of one experiment variant for this user: its definition, its metrics and whether it stopped. */
public final class TestEntry
{
	/** Counted goals and last metric values of a variant. */
	static final class Metrics
	{
		final Map<String, Double> counters;
		final Map<String, Double> values;

		Metrics(final Map<String, Double> counters, final Map<String, Double> values)
		{
			this.counters = counters;
			this.values = values;
		}

		/**
		 * An absent counter starts at zero, so a counter at 2.0 with an increment of 1.5 becomes
		 * 3.5. The method is synchronized with the other Metrics methods so that concurrent
		 * updates are not lost.
		 */
		synchronized void addToCounter(final String name, final double increment)
		{
			final Double old = this.counters.get(name);
			this.counters.put(name, (old == null ? 0 : old) + increment);
		}

		synchronized void recordValue(final String name, final double value)
		{
			this.values.put(name, value);
		}

		synchronized JSONObject toJson() throws JSONException
		{
			return new JSONObject().put("counters", new JSONObject(this.counters)).put("values", new JSONObject(this.values));
		}

		static Metrics fromJson(final JSONObject json) throws JSONException
		{
			// An absent counters or values object reads as an empty map.
			return new Metrics(readMap(json.optJSONObject("counters")), readMap(json.optJSONObject("values")));
		}

		private static Map<String, Double> readMap(final JSONObject json) throws JSONException
		{
			final Map<String, Double> map = new HashMap<>();
			if (json != null)
			{
				for (final Iterator<String> keys = json.keys(); keys.hasNext();)
				{
					final String key = keys.next();
					// getDouble throws JSONException for a value that is not numeric.
					map.put(key, json.getDouble(key));
				}
			}
			return map;
		}
	}

	public final Event info;
	public final Metrics metrics;
	/**
	 * volatile, so a markStopped on one thread is seen by the others.
	 */
	private volatile boolean stopped;

	private TestEntry(final Event info, final Metrics metrics, final boolean stopped)
	{
		this.info = info;
		this.metrics = metrics;
		this.stopped = stopped;
	}

	static TestEntry create(final Event event)
	{
		return new TestEntry(event, new Metrics(new HashMap<String, Double>(), new HashMap<String, Double>()), false);
	}

	/** @return the entry for the new definition of a variant, keeping the metrics gathered so far */
	static TestEntry merge(final Event event, final TestEntry previous)
	{
		// previous.metrics is passed on as the same instance, not a copy.
		return new TestEntry(event, previous.metrics, previous.stopped);
	}

	void markStopped()
	{
		this.stopped = true;
	}

	public JSONObject toJson() throws JSONException
	{
		return new JSONObject().put("info", this.info.toJson()).put("metrics", this.metrics.toJson())
				.put("stopped", this.stopped);
	}

	public static TestEntry fromJson(final JSONObject json, final Environment environment) throws JSONException
	{
		// info and metrics are required, because getJSONObject throws when either is absent; a
		// missing stopped flag reads as false.
		return new TestEntry(Event.fromJson(json.getJSONObject("info"), environment),
				Metrics.fromJson(json.getJSONObject("metrics")), json.optBoolean("stopped"));
	}
}
