package com.apptimize;

/** The user's bucket (0 .. 2^30-1) for one experiment: the bucketing of the seed node (BucketingNode) above the ranges. */
final class Variant
{
	private final BucketingNode seed;
	private final String userId;
	private final Long experimentId;

	Variant(final BucketingNode seed, final String userId, final Long experimentId)
	{
		this.seed = seed;
		this.userId = userId;
		this.experimentId = experimentId;
	}

	/** @return the seed node's bucket for the user (null when its bucketing fails) */
	static Integer getIndex(final Variant variant)
	{
		return variant.seed.getBucket(variant.userId, variant.experimentId == null ? null : variant.experimentId.toString());
	}

	/** @return the same user and experiment under the given seed node */
	Variant under(final BucketingNode node)
	{
		return new Variant(node, this.userId, this.experimentId);
	}
}
