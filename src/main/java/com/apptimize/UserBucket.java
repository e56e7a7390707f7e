package com.apptimize;

/** The user's bucket (0 .. 2^30-1) for one experiment: the bucketing of the seed node above the ranges. */
final class UserBucket
{
	private final BucketingNode seed;
	private final String userId;
	private final Long experimentId;

	UserBucket(final BucketingNode seed, final String userId, final Long experimentId)
	{
		this.seed = seed;
		this.userId = userId;
		this.experimentId = experimentId;
	}

	/** @return the seed node's bucket for the user (null when its bucketing fails) */
	static Integer getIndex(final UserBucket bucket)
	{
		return bucket.seed.getBucket(bucket.userId, bucket.experimentId == null ? null : bucket.experimentId.toString());
	}

	/** @return the same user and experiment under the given seed node */
	UserBucket under(final BucketingNode node)
	{
		return new UserBucket(node, this.userId, this.experimentId);
	}
}
