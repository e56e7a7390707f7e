/*
 * Turns JSON text into a JSONObject, and lets the JSONException from malformed text propagate to
 * the caller.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonObjectParser implements JsonParser<JSONObject> {
  @Override
  public JSONObject parse(String text) throws JSONException {
    return new JSONObject(text);
  }
}
