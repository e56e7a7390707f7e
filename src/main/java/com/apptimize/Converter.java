package com.apptimize;

import org.json.JSONException;

/** Converts an entity to and from its JSON form. */
public interface Converter<J, E>
{
	J toJson(E entity) throws JSONException;

	E fromJson(J json) throws JSONException;

	Class<J> getJsonClass();

	Class<? extends E> getEntityClass();
}
