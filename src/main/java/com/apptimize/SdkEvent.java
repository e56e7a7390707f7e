package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** A range node of a variant: applies its children to users whose bucket lies in one of its ranges. */
public class SdkEvent extends ConfigItem
{
	/** The bucket ranges of a range node. */
	static final class RangeSet
	{
		private final List<VariantRange> ranges;

		RangeSet(final List<VariantRange> ranges)
		{
			this.ranges = Collections.unmodifiableList(new ArrayList<>(ranges));
		}

		List<VariantRange> getRanges()
		{
			return this.ranges;
		}
	}

	private final String attribute;
	private final RangeSet rangeSet;
	private final List<RuleSource> children;

	SdkEvent(final HideConditions attributes, final ShowConditions actions, final String attribute, final RangeSet rangeSet,
			final List<RuleSource> children)
	{
		super(attributes, actions);
		this.attribute = attribute;
		this.rangeSet = rangeSet;
		this.children = Collections.unmodifiableList(new ArrayList<>(children));
	}

	@Override
	protected void writeFields(final JSONObject source)
	{
		try
		{
			source.put("attribute", this.attribute);
		}
		catch (final org.json.JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getType()
	{
		return SdkEvent.class.getSimpleName();
	}

	/** @return the setting this node turns on for the users in its ranges */
	String getAttribute()
	{
		return this.attribute;
	}

	RangeSet getRangeSet()
	{
		return this.rangeSet;
	}

	@Override
	public List<RuleSource> getChildren()
	{
		return this.children;
	}
}
