package com.apptimize;

import org.json.JSONObject;

/** The server-side type of a bound property: its class and its JSON form. */
interface ValueAccessor<S>
{
	Class<S> getValueClass();

	JSONObject toJson(String name, S value);
}
