package com.apptimize;

import org.json.JSONObject;

/** A rule entry that is a value for a property of the matched view. */
class JkItem extends Entry
{
	// the JSON key is a hidden string, empty as in the rest of the tree
	private static final String KEY = "";

	JkItem(final JSONObject data)
	{
		super(data);
	}

	String getValue()
	{
		return this.toJson().optString(KEY, null);
	}
}
