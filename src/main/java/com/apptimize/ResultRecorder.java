package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** Records when the user was put into each experiment (enrolment dates), kept in a TimestampCache. */
public class ResultRecorder
{
	private final TimestampCache times;
	private final Map<Long, Integer> phases = new HashMap<>();

	public ResultRecorder()
	{
		this(new TimestampCache());
	}

	ResultRecorder(final TimestampCache times)
	{
		this.times = times;
	}

	/** Keeps the dates of the experiments the state is enrolled in and drops the others. */
	public synchronized boolean applyState(final ExperimentState state)
	{
		return this.times.updateTimes(state.getEnrolledIds(), System.currentTimeMillis());
	}

	/** @return whether this is the first enrolment into the experiment in this phase */
	public synchronized boolean markEnrolled(final long experimentId, final int phase)
	{
		final Integer previous = this.phases.put(experimentId, phase);
		final long now = System.currentTimeMillis();
		// a new phase of the experiment counts as a new enrolment
		return this.times.recordIfAbsent(experimentId, now, now) || (previous != null && previous != phase);
	}

	public synchronized Map<Long, Long> getEnrollmentDates()
	{
		final Map<Long, Long> dates = new HashMap<>(this.times.getSentTimes());
		dates.putAll(this.times.getPendingTimes());
		return dates;
	}

	public synchronized boolean getEnrollmentState(final Long experimentId)
	{
		return this.times.hasEntry(experimentId);
	}
}
