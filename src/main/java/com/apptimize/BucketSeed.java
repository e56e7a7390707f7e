package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A seed of BucketingNode's bucketing hash: a constant text (ConstantSeed) or the user id (UserIdSeed). */
abstract class BucketSeed
{
	// the JSON key is a hidden string, so it is empty here as in the rest of the tree
	static final String KEY = "";

	/** @return a constant seed when the item carries a text, otherwise the user-id seed */
	static BucketSeed fromJson(final JSONObject json) throws JSONException
	{
		return json.has(KEY) ? new ConstantSeed(json.getString(KEY)) : new UserIdSeed();
	}

	abstract JSONObject toJson();
}
