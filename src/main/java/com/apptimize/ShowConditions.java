/*
 * Parses and writes the Conditions a config item must satisfy to show: fromJson reads an array of
 * condition objects, each built with the given environment, and writeTo emits them again only when
 * there are any.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The conditions of a config item that must all hold for it to show. */
public class ShowConditions {
    private final List<Condition> items;
    /**
     * Both JSON keys are kept encoded and decoded once at class load, before EMPTY below is built.
     */
    private static final String[] keys = {
            decode(""), decode("")
    };

    /**
     * XORs each character with one of five key values picked by its position mod 5, then interns
     * the result so equal keys share one String.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ShowConditions(List<Condition> items) {
        // Copied and made read-only, so getItems can hand out the list directly.
        this.items = Collections.unmodifiableList(new ArrayList<Condition>(items));
    }

    /**
     * @param json JSON object holding the list of items.
     * @param environment The environment passed on to each item.
     */
    static ShowConditions fromJson(JSONObject json, Environment environment) throws JSONException {
        final List<Condition> items = new ArrayList<Condition>();
        // A missing or non-array entry yields an empty list rather than an error; elements that
        // aren't objects make getJSONObject throw.
        JSONArray jsonItems = json.optJSONArray(keys[0]);
        if (jsonItems != null) {
            for (int i = 0; i < jsonItems.length(); i++) {
                items.add(Condition.fromJson(jsonItems.getJSONObject(i), environment));
            }
        }
        return new ShowConditions(items);
    }

    void writeTo(JSONObject json) throws JSONException {
        // With no conditions nothing is written, so the output gets no key at all.
        if (!items.isEmpty()) {
            final JSONArray array = new JSONArray();
            for (Condition c : items) {
                array.put(c.toJson());
            }
            json.put(keys[1], array);
        }
    }

    List<Condition> getItems() {
        return items;
    }

    public static final ShowConditions EMPTY = new ShowConditions(Collections.<Condition>emptyList());
}
