package com.apptimize;

import java.util.Map;
import java.util.Set;

/** A source of the user's groups (segments): group name to member values. */
public interface GroupSource
{
	Map<String, Set<String>> getGroupMap();
}
