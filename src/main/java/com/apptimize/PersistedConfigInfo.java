/*
 * Holds the metadata source together with the session's forced experiment ids, session id and
 * attributes. Each with* method builds a new instance that changes one part and shares the rest,
 * so a caller edits forced ids by taking the copy from getForcedIds, changing it and passing it to
 * withForcedIds.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The metadata in use with its session data: forced experiments, session id and attributes. */
public final class PersistedConfigInfo
{
	private final ImageRequest source;
	private final Set<Long> forcedIds;
	private final Long sessionId;
	private final Map<String, Object> sessionAttributes;

	PersistedConfigInfo(final ImageRequest source, final Set<Long> forcedIds, final Long sessionId,
			final Map<String, Object> sessionAttributes)
	{
		this.source = source;
		// The set is copied in and a null set becomes empty, so later changes to the caller's set
		// do not reach this object.
		this.forcedIds = forcedIds == null ? new HashSet<Long>() : new HashSet<>(forcedIds);
		this.sessionId = sessionId;
		// Null attributes become an empty immutable map; a non-null map is kept as passed, not
		// copied, so the caller's later changes show through.
		this.sessionAttributes = sessionAttributes == null ? Collections.<String, Object>emptyMap() : sessionAttributes;
	}

	public ImageRequest getSource()
	{
		return this.source;
	}

	/** @return a modifiable copy of the forced experiment ids */
	public Set<Long> getForcedIds()
	{
		return new HashSet<>(this.forcedIds);
	}

	public Long getSessionId()
	{
		return this.sessionId;
	}

	public Map<String, Object> getSessionAttributes()
	{
		return this.sessionAttributes;
	}

	public PersistedConfigInfo withForcedIds(final Set<Long> ids)
	{
		return new PersistedConfigInfo(this.source, ids, this.sessionId, this.sessionAttributes);
	}

	public PersistedConfigInfo withSessionAttributes(final Map<String, Object> attributes)
	{
		return new PersistedConfigInfo(this.source, this.forcedIds, this.sessionId, attributes);
	}

	PersistedConfigInfo withSource(final ImageRequest newSource)
	{
		return new PersistedConfigInfo(newSource, this.forcedIds, this.sessionId, this.sessionAttributes);
	}
}
