/*
 * Wraps a list of ActionEntry rows, each a JSON array, and converts it row by row from and to a
 * JSONArray.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ActionEntryList {

    private List<ActionEntry> items;

    /**
     * Keeps the given list itself, so changes made through getItems change what toJson writes.
     */
    private ActionEntryList(List<ActionEntry> actions) {
        items = actions;
    }

    public static ActionEntryList empty() {
        return new ActionEntryList(new ArrayList<ActionEntry>());
    };

    public static ActionEntryList fromJson(JSONArray json) throws JSONException {
        // When RuntimeFlags.controlFlag is nonzero the loop stops after the first row, so only one
        // row is read; with zero every row is read.
        int flag = RuntimeFlags.controlFlag;
        List<ActionEntry> actions = new ArrayList<ActionEntry>();
        for (int i=0; i != json.length();++i) {
            actions.add(ActionEntry.fromJson(json.getJSONArray(i)));
            if (flag != 0) {
                break;
            }
        }
        return new ActionEntryList(actions);
    }

    public JSONArray toJson() throws JSONException {
        // The same flag limits writing in the same way: nonzero writes only the first entry.
        int flag = RuntimeFlags.controlFlag;
        JSONArray json = new JSONArray();
        for (ActionEntry entry : items) {
            json.put(entry.toJson());
            if (flag != 0) {
                break;
            }
        }
        return json;
    }

    public List<ActionEntry> getItems() {
        return items;
    }

}
