/*
 * Holds a fixed seed text and writes it as a one-field JSON object under the key the base class
 * defines.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A constant seed text of BucketingNode's bucketing hash. */
class ConstantSeed extends BucketSeed
{
	private final String seed;

	ConstantSeed(final String seed)
	{
		this.seed = seed;
	}

	String getSeed()
	{
		return this.seed;
	}

	@Override
	JSONObject toJson()
	{
		// A JSONException from put is rethrown unchecked, so callers of toJson need no checked
		// handling.
		try
		{
			return new JSONObject().put(KEY, this.seed);
		}
		catch (final JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
