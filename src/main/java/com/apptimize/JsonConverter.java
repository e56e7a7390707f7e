/*
 * Converts between org.json trees and plain Java collections in both directions. unwrap, toList
 * and toMap recurse to turn JSONArray into List and JSONObject into HashMap, widen Integer to long
 * and turn JSONObject.NULL into null. toJsonObject, toJsonArray and wrap recurse the other way,
 * from Map and Collection back to JSON types. The typed-map helpers copy only top-level entries of
 * a chosen class, without recursing, and jsonEquals compares two values after unwrapping both.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter {
    @SuppressWarnings("unchecked")
    public static Object unwrap(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            return toList((JSONArray)value);
        } else if (value instanceof JSONObject) {
            return toMap((JSONObject)value);
        } else if (value instanceof Integer) {
            // Widening gives integral numbers one type, so an int 5 and a long 5 both come out as
            // the Long 5.
            return (long)(Integer)value; // force long
        } else if (JSONObject.NULL.equals(value)) {
            return null;
        } else {
            return value;
        }
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        final List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(unwrap(array.get(i)));
        }
        return list;
    }


    public static Map<Object, Object> toMap(JSONObject object) throws JSONException {
        final Map<Object, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The value is fetched again for the put; a JSONObject.NULL value passes this check
            // and is stored as a null map value by unwrap.
            if (key != null && object.get(key) != null) {
                map.put(key, unwrap(object.get(key)));
            }
        }
        return map;
    }

    /**
     * Every value is an Object, so all entries are kept in their raw org.json forms, including
     * JSONObject, JSONArray and JSONObject.NULL.
     */
    public static Map<String, Object> toStringMap(JSONObject object) throws JSONException {
        return toTypedMap(object, Object.class);
    }

    /**
     * Copies only top-level entries whose value is an instance of type and drops the rest without
     * error; with String, {"a":"x","b":1} yields {a=x}, and nested objects stay as JSONObject.
     */
    public static <T> Map<String, T> toTypedMap(JSONObject object, Class<T> type) throws JSONException {
        final Map<String, T> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            if (type.isInstance(value)) {
                map.put(key, type.cast(value));
            }
        }
        return map;
    }

    /**
     * A missing key gives an empty map; a present key whose value is not a JSONObject makes
     * getJSONObject throw JSONException.
     */
    public static <T> Map<String, T> toTypedMapByKey(String key, JSONObject object, Class<T> type) throws JSONException {
        if (!object.has(key)) {
            return new HashMap<>();
        }

        return toTypedMap(object.getJSONObject(key), type);
    }

    private final static String nullKeyMessage = "".intern();

    @SuppressWarnings("unchecked")
    public static JSONObject toJsonObject(Map<?, ?> source) throws JSONException {
        final JSONObject json = new JSONObject();

        for (Map.Entry<?, ?> entry: source.entrySet()) {
            // Keys must be Strings: any other key type fails this cast with ClassCastException,
            // and a null key gets a NullPointerException.
            final String key = (String) entry.getKey();
            if (key == null) {
                throw new NullPointerException(nullKeyMessage);
            }
            json.put(key, wrap(entry.getValue()));
        }

        return json;
    }

    public static JSONArray toJsonArray(Collection<Object> source) throws JSONException {
        final JSONArray array = new JSONArray();
        for (Object element: source) {
            array.put(wrap(element));
        }
        return array;
    }

    /**
     * Converts {@link Map} and {@link Collection} values to their {@link JSONObject} or {@link JSONArray}
     * forms.
     */
    @SuppressWarnings("unchecked")
    private static Object wrap(Object value) throws JSONException {
        // Collections are checked before Maps, and any other value, including values that are
        // already JSON types, passes through unchanged.
        if (value instanceof Collection) {
            return toJsonArray((Collection<Object>) value);
        } else if (value instanceof Map) {
            return toJsonObject((Map) value);
        } else {
            return value;
        }
    }

    /**
     * Both sides are unwrapped first, so a JSONObject and a Map with the same entries are both
     * compared as HashMaps by CommonUtils.safeEquals.
     */
    public static boolean jsonEquals(Object o1, Object o2) throws JSONException {
        return CommonUtils.safeEquals(unwrap(o1), unwrap(o2));
    }

}
