package com.apptimize;

import org.json.JSONObject;

/** The user-id seed of e6's bucketing hash: the hex user id goes into the hash. */
class hc extends hh
{
	@Override
	JSONObject a()
	{
		return new JSONObject();
	}
}
