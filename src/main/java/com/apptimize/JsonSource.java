/*
 * Declares a source of JSON data that can be read by key, as events or as one object, and can be
 * flushed and reset.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface JsonSource {
    void flush();
    String getString(String key);
    List<JSONObject> getEvents();
    int size();
    void reset();
    JSONObject toJson();
}
