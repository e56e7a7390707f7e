package com.apptimize;

import java.util.Collections;

import org.json.JSONObject;

/** A config item of a type this SDK has no handler for: kept as its JSON and written back unchanged. */
class RawConfig extends ConfigItem
{
	private final JSONObject json;

	RawConfig(final JSONObject json, final ShowConditions showConditions)
	{
		super(new HideConditions(Collections.<Condition>emptyList()), showConditions != null ? showConditions : ShowConditions.EMPTY);
		this.json = json;
	}

	JSONObject getJson()
	{
		return this.json;
	}

	@Override
	protected void writeFields(final JSONObject json)
	{
		// toJson returns the kept JSON itself
	}

	@Override
	public String getType()
	{
		return this.json.optString(TypedItem.KEY);
	}
}
