/*
 * Holds, in final fields, what the SDK reports about one test: its names, ids, start and enrolment
 * dates, enrolment state, cycle, phase and participation.
 */
package com.apptimize;

import java.util.Date;

/** What the SDK knows about one test the user is enrolled in. */
public class ApptimizeTestInfo
{
	private final String testName;
	private final Long variantId;
	private final String enrolledVariantName;
	private final Long testId;
	private final Date testStartedDate;
	private final Date testEnrolledDate;
	private final boolean enrolled;
	private final int cycle;
	private final int phase;
	private final Integer participated;

	/**
	 * Package-private, so only SDK code builds these. The boxed ids, the names, the dates and
	 * participated can be null, while cycle and phase always hold a number.
	 */
	ApptimizeTestInfo(final String testName, final Long variantId, final String enrolledVariantName,
			final Long testId, final Date testStartedDate, final Date testEnrolledDate, final boolean enrolled,
			final int cycle, final int phase, final Integer participated)
	{
		this.testName = testName;
		this.variantId = variantId;
		this.enrolledVariantName = enrolledVariantName;
		this.testId = testId;
		this.testStartedDate = testStartedDate;
		this.testEnrolledDate = testEnrolledDate;
		this.enrolled = enrolled;
		this.cycle = cycle;
		this.phase = phase;
		this.participated = participated;
	}

	public String getTestName()
	{
		return this.testName;
	}

	public Long getEnrolledVariantId()
	{
		return this.variantId;
	}

	public String getEnrolledVariantName()
	{
		return this.enrolledVariantName;
	}

	public Long getTestId()
	{
		return this.testId;
	}

	public Date getTestStartedDate()
	{
		// Returns the stored Date object itself, not a copy.
		return this.testStartedDate;
	}

	public Date getTestEnrolledDate()
	{
		return this.testEnrolledDate;
	}

	public boolean isEnrolled()
	{
		return this.enrolled;
	}

	public int getCycle()
	{
		return this.cycle;
	}

	public int getPhase()
	{
		return this.phase;
	}

	public boolean userHasParticipated()
	{
		// Null and 0 both mean not participated; any other number, such as 1 or 3, means
		// participated.
		return this.participated != null && this.participated != 0;
	}
}
