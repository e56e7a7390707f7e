package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A seed of e6's bucketing hash: a constant text (hg) or the user id (hc). */
abstract class hh
{
	// the JSON key is a hidden string, so it is empty here as in the rest of the tree
	static final String KEY = "";

	/** @return a constant seed when the item carries a text, otherwise the user-id seed */
	static hh a(final JSONObject json) throws JSONException
	{
		return json.has(KEY) ? new hg(json.getString(KEY)) : new hc();
	}

	abstract JSONObject a();
}
