package com.apptimize;

/** The user's bucket (0 .. 2^30-1) for one experiment, from the user id and the experiment id. */
final class Variant
{
	static final int BUCKETS = 1 << 30;

	private final String userId;
	private final Long experimentId;

	Variant(final String userId, final Long experimentId)
	{
		this.userId = userId;
		this.experimentId = experimentId;
	}

	/** @return the bucket, or null without a user id */
	static Integer getIndex(final Variant variant)
	{
		if (variant.userId == null)
		{
			return null;
		}
		final String seed = variant.experimentId == null ? variant.userId : variant.userId + ":" + variant.experimentId;
		return seed.hashCode() & (BUCKETS - 1);
	}
}
