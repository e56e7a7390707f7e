package com.apptimize;

import org.json.JSONException;

/** Parses a JSON text into its JSON value. */
interface JsonParser<T>
{
	T parse(String text) throws JSONException;
}
