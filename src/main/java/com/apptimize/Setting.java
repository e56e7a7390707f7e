package com.apptimize;

import org.json.JSONException;

/** Parses a stored setting value of one type. */
interface Setting<T>
{
	T parse(String value) throws JSONException;
}
