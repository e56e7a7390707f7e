/*
 * Parses text into an org.json JSONArray; text that is not a valid array throws JSONException.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

final class JsonArrayParser implements JsonParser<JSONArray> {
    @Override
    public JSONArray parse(String text) throws JSONException {
        return new JSONArray(text);
    }
}
