/*
 * Keeps its own copy of the feature descriptions and hands out a fresh list on each read; the maps
 * inside are shared, not copied.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The feature descriptions targeting reads. */
public class AttributeSource
{
	private final List<Map<String, Object>> features;

	public AttributeSource(final List<Map<String, Object>> features)
	{
		this.features = new ArrayList<>(features);
	}

	public synchronized List<Map<String, Object>> getFeatures()
	{
		return new ArrayList<>(this.features);
	}
}
