package com.apptimize;

/** Visits config items of the metadata tree; returns whether the walk goes on. */
public interface RuleVisitor
{
	boolean visit(ConfigItem item);

	/** A seed (bucketing) node has nothing for a visitor but its children: the walk goes on. */
	default boolean visit(final BucketingNode node)
	{
		return true;
	}
}
