package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/** The user's attributes by kind (ValueKey); ExperimentManager's attribute store. */
public class AttributeStore
{
	private final Map<ValueKey, Map<String, Object>> byType = new EnumMap<>(ValueKey.class);

	/**
	 * Merges the given attributes into those of the type; a null value removes the attribute.
	 *
	 * @return whether anything changed
	 */
	public synchronized boolean setAttributes(final ValueKey type, final Map<String, Object> attributes)
	{
		if (attributes == null || attributes.isEmpty())
		{
			return false;
		}
		Map<String, Object> current = this.byType.get(type);
		if (current == null)
		{
			current = new HashMap<>();
			this.byType.put(type, current);
		}
		boolean changed = false;
		for (final Map.Entry<String, Object> entry : attributes.entrySet())
		{
			final Object old = entry.getValue() == null ? current.remove(entry.getKey())
					: current.put(entry.getKey(), entry.getValue());
			changed |= !CommonUtils.safeEquals(old, entry.getValue());
		}
		return changed;
	}

	public synchronized Object getAttribute(final ValueKey type, final String name)
	{
		final Map<String, Object> attributes = this.byType.get(type);
		return attributes == null ? null : attributes.get(name);
	}

	public synchronized Map<String, Object> getOfType(final ValueKey type)
	{
		final Map<String, Object> attributes = this.byType.get(type);
		return attributes == null ? new HashMap<String, Object>() : new HashMap<>(attributes);
	}

	public synchronized void clearType(final ValueKey type)
	{
		this.byType.remove(type);
	}

	/** @return the attributes the app set for the user (user and custom ones) */
	public synchronized Map<String, Object> getAttributes()
	{
		return this.getForScope(AttributeScope.USER);
	}

	/** @return every attribute, as strings */
	public synchronized Map<String, String> getAttributeStrings()
	{
		final Map<String, String> strings = new HashMap<>();
		for (final Map.Entry<String, Object> entry : this.getAllSettings().entrySet())
		{
			strings.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return strings;
	}

	public synchronized Map<String, Object> getAllSettings()
	{
		return this.getForScope(AttributeScope.ALL);
	}

	public synchronized Map<String, Object> getForScope(final AttributeScope scope)
	{
		final Map<String, Object> merged = new HashMap<>();
		for (final ValueKey type : scope.keys)
		{
			merged.putAll(this.getOfType(type));
		}
		return merged;
	}
}
