/*
 * Holds an experiment config's variants (Events) as a read-only list, and through ImageRequest its
 * nested experiment configs and a session number. Its inputs are the superclass's plus the input
 * of each variant item that is a DetailedItem. Weight and tags are gathered recursively from the
 * nested experiments, and toJson writes the variants, the nested experiments and the session
 * together.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Experiment metadata: the experiment variants (Events) and the v3 experiments it carries. */
public class ExperimentConfig extends ImageRequest
{
	private final List<Event> events;

	protected ExperimentConfig()
	{
		this(Collections.<Event>emptyList(), null, 0);
	}

	public ExperimentConfig(final List<Event> events, final List<ExperimentConfig> experiments, final int sessionNumber)
	{
		super(experiments, sessionNumber);
		// Null becomes an empty list; otherwise the list is wrapped as an unmodifiable view, so
		// callers cannot change it through getEvents.
		this.events = events == null ? Collections.<Event>emptyList() : Collections.unmodifiableList(events);
	}

	public List<Event> getEvents()
	{
		return this.events;
	}

	public Event findEvent(final Long id)
	{
		// A null id returns null without building a lookup.
		return id == null ? null : new VariantLookup(this.events).find(id);
	}

	/** @return the inputs of the visual changes of this config's variants */
	public List<Input> getDependencies()
	{
		final List<Input> inputs = new ArrayList<>();
		for (final Event event : this.events)
		{
			for (final ConfigItem item : event.getItems())
			{
				if (item instanceof DetailedItem)
				{
					inputs.add(((DetailedItem) item).getInput());
				}
			}
		}
		return inputs;
	}

	@Override
	public List<Input> getInputs()
	{
		final List<Input> inputs = super.getInputs();
		inputs.addAll(this.getDependencies());
		return inputs;
	}

	public int getWeight()
	{
		int weight = 0;
		// The weight is the sum over nested experiments, so in this class a config with none
		// weighs 0.
		for (final ExperimentConfig experiment : this.getExperiments())
		{
			weight += experiment.getWeight();
		}
		return weight;
	}

	public List<String> getTags()
	{
		// LinkedHashSet drops duplicates and keeps first-seen order: tags [a, b] and [b, c] give
		// [a, b, c].
		final Set<String> tags = new LinkedHashSet<>();
		for (final ExperimentConfig experiment : this.getExperiments())
		{
			tags.addAll(experiment.getTags());
		}
		return new ArrayList<>(tags);
	}

	public JSONObject toJson()
	{
		try
		{
			final JSONArray events = new JSONArray();
			for (final Event event : this.events)
			{
				events.put(event.toJson());
			}
			final JSONArray experiments = new JSONArray();
			for (final ExperimentConfig experiment : this.getExperiments())
			{
				experiments.put(experiment.toJson());
			}
			return new JSONObject().put("events", events).put("experiments", experiments)
					.put("session", this.getSessionNumber());
		}
		catch (final JSONException e)
		{
			// JSON errors are rethrown unchecked, so callers get no partial object.
			throw new IllegalStateException(e);
		}
	}
}
