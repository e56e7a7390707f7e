package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Metadata handed to the preprocessors: its experiments, session number and the inputs they need. */
public abstract class ImageRequest
{
	private final List<ExperimentConfig> experiments;
	private final int sessionNumber;

	protected ImageRequest(final List<ExperimentConfig> experiments, final int sessionNumber)
	{
		this.experiments = experiments == null ? Collections.<ExperimentConfig>emptyList() : experiments;
		this.sessionNumber = sessionNumber;
	}

	public List<ExperimentConfig> getExperiments()
	{
		return this.experiments;
	}

	public int getSessionNumber()
	{
		return this.sessionNumber;
	}

	/** @return the inputs (e.g. images) of every change in this metadata */
	public List<Input> getInputs()
	{
		final List<Input> inputs = new ArrayList<>();
		for (final ExperimentConfig experiment : this.experiments)
		{
			inputs.addAll(experiment.getDependencies());
		}
		return inputs;
	}
}
