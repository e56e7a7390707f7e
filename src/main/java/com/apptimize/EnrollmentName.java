package com.apptimize;

import org.json.JSONObject;

/** A rule entry that names an experiment to mark enrolled when its view matches. */
class EnrollmentName extends Entry
{
	// the JSON key is a hidden string, empty as in the rest of the tree
	private static final String KEY = "";

	EnrollmentName(final JSONObject data)
	{
		super(data);
	}

	String getValue()
	{
		return this.toJson().optString(KEY, null);
	}
}
