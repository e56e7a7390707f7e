/*
 * Exposes the wrapped source's map of string keys to string sets, asking the source again on every
 * call.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

public class GroupsProvider {
    final GroupSource source;

    public GroupsProvider(GroupSource source) {
        this.source = source;
    }

    public Map<String, Set<String>> getGroups() {
        return source.getGroupMap();
    }
}
