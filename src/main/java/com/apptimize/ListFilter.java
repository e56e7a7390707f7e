package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A config item that hands its filters to the list it targets. */
class ListFilter extends ConfigItem
{
	private final List<ElementFilter> filters;

	ListFilter(final List<ElementFilter> filters, final HideConditions hideConditions, final ShowConditions showConditions)
	{
		super(hideConditions, showConditions);
		this.filters = Collections.unmodifiableList(new ArrayList<ElementFilter>(filters));
	}

	@Override
	protected void writeFields(final JSONObject json)
	{
		try
		{
			json.put(ElementFilter.KEY, ElementFilter.toJson(this.filters));
		}
		catch (final JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getType()
	{
		// the type name is a hidden string, empty as in ConfigItem's table
		return ElementFilter.KEY;
	}
}
