package com.apptimize;

import java.util.Map;
import java.util.Set;

public class GroupsProvider {
    final ConfigSource2 source;

    public GroupsProvider(ConfigSource2 source) {
        this.source = source;
    }

    public Map<String, Set<String>> getGroups() {
        return source.getGroupMap();
    }
}
