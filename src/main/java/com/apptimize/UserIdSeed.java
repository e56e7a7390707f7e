package com.apptimize;

import org.json.JSONObject;

/** The user-id seed of BucketingNode's bucketing hash: the hex user id goes into the hash. */
class UserIdSeed extends BucketSeed
{
	@Override
	JSONObject toJson()
	{
		return new JSONObject();
	}
}
