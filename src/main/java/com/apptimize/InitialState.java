package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Enrolment and metadata a first run starts from, before any metadata has been received. */
public class InitialState
{
	private final Set<Long> enrolledIds;
	private final ExperimentConfig config;

	public InitialState(final Set<Long> enrolledIds, final ExperimentConfig config)
	{
		this.enrolledIds = enrolledIds == null ? Collections.<Long>emptySet() : new HashSet<>(enrolledIds);
		this.config = config;
	}

	public Set<Long> getEnrolledIds()
	{
		return this.enrolledIds;
	}

	public ExperimentConfig getConfig()
	{
		return this.config;
	}
}
