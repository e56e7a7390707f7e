/*
 * Holds one set of filter values in final fields: four optional Long limits that are null when
 * unset, four string lists and a string map.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Filter settings built by SettingsBuilder; a null field is "not set" when merging. */
public class Settings
{
	/**
	 * DEFAULT sets none of the Long values and gives empty rather than null collections, so
	 * readers of its lists and map need no null check.
	 */
	public static final Settings DEFAULT = new Settings(null, null, null, null,
			Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<String>emptyList(),
			Collections.<String>emptyList(), Collections.<String, String>emptyMap());

	public final Long firstSeen;
	public final Long lastSeen;
	public final Long count;
	public final Long duration;
	public final List<String> tags;
	public final List<String> names;
	public final List<String> ids;
	public final List<String> values;
	public final Map<String, String> attributes;

	/**
	 * The fields keep the passed references; the lists and the map are not copied here.
	 */
	public Settings(final Long firstSeen, final Long lastSeen, final Long count, final Long duration,
			final List<String> tags, final List<String> names, final List<String> ids, final List<String> values,
			final Map<String, String> attributes)
	{
		this.firstSeen = firstSeen;
		this.lastSeen = lastSeen;
		this.count = count;
		this.duration = duration;
		this.tags = tags;
		this.names = names;
		this.ids = ids;
		this.values = values;
		this.attributes = attributes;
	}
}
