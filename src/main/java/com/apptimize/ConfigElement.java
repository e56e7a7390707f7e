package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A node of the experiment metadata that writes itself back as JSON. */
public interface ConfigElement
{
	JSONObject toJson() throws JSONException;
}
