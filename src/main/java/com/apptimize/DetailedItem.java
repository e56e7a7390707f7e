package com.apptimize;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** A config item carrying a visual change: named entries (view paths and their changes). */
abstract class DetailedItem extends ConfigItem
{
	private final NamedEntries details;

	DetailedItem(final HideConditions attributes, final ShowConditions actions, final NamedEntries details)
	{
		super(attributes, actions);
		this.details = details;
	}

	NamedEntries getDetails()
	{
		return this.details;
	}

	/** @return the change this item applies: its first input, or an empty one */
	Input getInput()
	{
		return this.details.entries.isEmpty() ? new Input(new ArrayList<Key>(), new ArrayList<Entry>())
				: this.details.entries.get(0);
	}

	@Override
	protected void writeFields(final JSONObject source)
	{
		try
		{
			source.put("details", this.details.toJson());
		}
		catch (final JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
