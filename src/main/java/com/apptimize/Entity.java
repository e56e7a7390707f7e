package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** An entity that writes its own fields into its JSON and takes the JSON's attributes. */
public interface Entity
{
	void writeTo(JSONObject json) throws JSONException;

	void setAttributes(Map<String, Object> attributes);
}
