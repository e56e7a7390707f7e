package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The user's segments (segment name to member values); tells its handlers when they change. */
public class SegmentStore implements Preprocessor
{
	private final List<Runnable> handlers = new CopyOnWriteArrayList<>();
	private Map<String, Set<String>> segments = new HashMap<>();

	public void addChangeHandler(final Runnable handler)
	{
		this.handlers.add(handler);
	}

	public void setSegments(final Map<String, Set<String>> newSegments)
	{
		synchronized (this)
		{
			if (this.segments.equals(newSegments))
			{
				return;
			}
			this.segments = new HashMap<>(newSegments);
		}
		for (final Runnable handler : this.handlers)
		{
			handler.run();
		}
	}

	/** @return the preprocessor that holds new metadata back until the segments are read */
	public Preprocessor getExperimentProvider()
	{
		return this;
	}

	@Override
	public void schedule(final ImageRequest request, final Runnable task)
	{
		this.getSegments();
		task.run();
	}

	@Override
	public void scheduleDelayed(final ImageRequest request, final Runnable task)
	{
		this.schedule(request, task);
	}

	public synchronized Map<String, Set<String>> getSegments()
	{
		return new HashMap<>(this.segments);
	}
}
