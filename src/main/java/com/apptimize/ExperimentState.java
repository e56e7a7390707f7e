package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The outcome of a decision walk: what the user is enrolled in. */
public final class ExperimentState
{
	private final Map<String, Long> ids;
	private final Map<String, ExperimentValue> enrolled;
	private final Map<String, ExperimentValue> controls;
	private final List<Input> enrolledList;
	private final Set<Long> enrolledIds;
	private final PersistedConfigInfo configInfo;

	ExperimentState(final Map<String, Long> ids, final Map<String, ExperimentValue> enrolled,
			final Map<String, ExperimentValue> controls, final List<Input> enrolledList, final Set<Long> enrolledIds,
			final PersistedConfigInfo configInfo)
	{
		this.ids = Collections.unmodifiableMap(ids);
		this.enrolled = Collections.unmodifiableMap(enrolled);
		this.controls = Collections.unmodifiableMap(controls);
		this.enrolledList = Collections.unmodifiableList(enrolledList);
		this.enrolledIds = Collections.unmodifiableSet(enrolledIds);
		this.configInfo = configInfo;
	}

	/** @return experiment id by value name, for the enrolled values */
	public Map<String, Long> getIds()
	{
		return this.ids;
	}

	public Map<String, ExperimentValue> getEnrolled()
	{
		return this.enrolled;
	}

	/** @return the values of the control (first) variants, for names the user is not enrolled in */
	public Map<String, ExperimentValue> getControls()
	{
		return this.controls;
	}

	public List<Input> getEnrolledList()
	{
		return this.enrolledList;
	}

	public Set<Long> getEnrolledIds()
	{
		return this.enrolledIds;
	}

	public PersistedConfigInfo getConfigInfo()
	{
		return this.configInfo;
	}
}
