package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One dynamic variable sent to the editor: its name and current value. */
final class VariableEntry extends JSONObject
{
	VariableEntry(final ServerMessenger messenger, final ApptimizeVar var, final String name, final Object value)
			throws JSONException
	{
		put("name", name);
		put("value", value == null ? JSONObject.NULL : value);
	}
}
