package com.apptimize;

import org.json.JSONObject;

/** A rule entry that enrolls an experiment (its id) when the matched view starts or stops (its type). */
class EnrollmentTrigger extends Entry
{
	// the JSON key is a hidden string, empty as in the rest of the tree
	private static final String KEY = "";

	EnrollmentTrigger(final JSONObject data)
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
