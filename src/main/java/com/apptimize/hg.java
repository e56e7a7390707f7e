package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A constant seed text of e6's bucketing hash. */
class hg extends hh
{
	private final String seed;

	hg(final String seed)
	{
		this.seed = seed;
	}

	String b()
	{
		return this.seed;
	}

	@Override
	JSONObject a()
	{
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
