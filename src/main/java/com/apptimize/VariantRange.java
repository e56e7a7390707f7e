package com.apptimize;

/** A half-open range [start, end) of user buckets. */
final class VariantRange
{
	private final int start;
	private final int end;

	VariantRange(final int start, final int end)
	{
		this.start = start;
		this.end = end;
	}

	int getStart()
	{
		return this.start;
	}

	int getEnd()
	{
		return this.end;
	}
}
