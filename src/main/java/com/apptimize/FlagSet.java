/*
 * Holds a read-only map of flag names to booleans, built from a map or from JSON and turned back
 * into JSON on request.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlagSet {

    private Map<String, Boolean> flags;

    public FlagSet() {
        flags = Collections.emptyMap();
    }

    public FlagSet(Map<String, Boolean> flags) {
        // The map is copied before it is wrapped, so later changes to the caller's map do not show
        // through getFlags.
        this.flags = Collections.unmodifiableMap(new HashMap<>(flags));
    }

    public static FlagSet fromJson(JSONObject json) throws JSONException {
        return new FlagSet(JsonConverter.toTypedMap(json, Boolean.class));
    }

    public JSONObject toJson() {
        return new JSONObject(flags);
    }

    public Map<String, Boolean> getFlags() {
        return flags;
    }

}
