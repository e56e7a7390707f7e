package com.apptimize;

import org.json.JSONObject;

/** A rule entry that is an action of the matched view: its type (when it runs) and its id. */
class JcItem extends Entry
{
	// the JSON key is a hidden string, empty as in the rest of the tree
	private static final String KEY = "";

	JcItem(final JSONObject data)
	{
		super(data);
	}

	String getType()
	{
		return this.toJson().optString(KEY, null);
	}

	Long getId()
	{
		final long id = this.toJson().optLong(KEY, -1L);
		return id == -1L ? null : id;
	}
}
