package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** What targeting conditions are evaluated against: a snapshot of the user's attributes and context. */
public class EvaluationContext implements AttributeMap
{
	private final SdkInfo sdkInfo;
	private final Map<String, Object> attributes;
	private final Map<String, Object> settings;
	private final Map<String, Boolean> flags;
	private final List<Map<String, Object>> features;
	private final Map<String, Set<String>> segments;
	private final Map<String, Object> platformData;
	private final int version;
	private final Metadata metadata = new Metadata();
	private final Map<String, Object> values = new HashMap<>();

	public EvaluationContext(final SdkInfo sdkInfo, final Map<String, Object> attributes, final Map<String, Object> settings,
			final Map<String, Boolean> flags, final List<Map<String, Object>> features, final Map<String, Set<String>> segments,
			final Map<String, Object> platformData, final int version)
	{
		this.sdkInfo = sdkInfo;
		this.attributes = attributes != null ? attributes : Collections.<String, Object>emptyMap();
		this.settings = settings != null ? settings : Collections.<String, Object>emptyMap();
		this.flags = flags != null ? flags : Collections.<String, Boolean>emptyMap();
		this.features = features != null ? features : Collections.<Map<String, Object>>emptyList();
		this.segments = segments != null ? segments : Collections.<String, Set<String>>emptyMap();
		this.platformData = platformData != null ? platformData : Collections.<String, Object>emptyMap();
		this.version = version;
	}

	/** The templates of remote-property URLs, by property name (from the server's metadata). */
	public static final class Metadata
	{
		private final Map<String, Object> urlTemplates = new HashMap<>();

		public Map<String, Object> getUrlTemplates()
		{
			return this.urlTemplates;
		}
	}

	public AttributeMap getStore()
	{
		return this;
	}

	public Metadata getMetadata()
	{
		return this.metadata;
	}

	/** @return the values that fill the placeholders of a property's URL template */
	public Map<String, Object> getUserIdMap()
	{
		return this.attributes;
	}

	public int getVersion()
	{
		return this.version;
	}

	/** @return the remote-property values by versioned URL */
	public Map<String, Object> getValues()
	{
		return this.values;
	}

	/** @return a device identifier of the SDK's attributes, or null */
	public Object getIdentifier(final String name)
	{
		return this.sdkInfo == null ? null : this.sdkInfo.getAttributes().get(name);
	}

	/** @return a value of the app's context: platform data, a setting or a segment's members; for any other name the
	 * feature list, which is what a MATCHES_ANY_MAP condition compares against */
	public Object getContextValue(final String name)
	{
		if (this.platformData.containsKey(name))
		{
			return this.platformData.get(name);
		}
		if (this.settings.containsKey(name))
		{
			return this.settings.get(name);
		}
		if (this.segments.containsKey(name))
		{
			return this.segments.get(name);
		}
		return this.features.isEmpty() ? null : this.features;
	}

	@Override
	public Map<String, Object> getAttributes()
	{
		return this.attributes;
	}

	@Override
	public Object getAttribute(final String key)
	{
		return this.attributes.get(key);
	}

	@Override
	public boolean containsKey(final String key)
	{
		return this.attributes.containsKey(key);
	}

	@Override
	public boolean isFlagSet(final String flag)
	{
		return Boolean.TRUE.equals(this.flags.get(flag));
	}
}
