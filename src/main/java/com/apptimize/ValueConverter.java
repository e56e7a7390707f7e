package com.apptimize;

import org.json.JSONException;

/** Converts between the server-side value (S) and the value a view takes (T). */
interface ValueConverter<S, T>
{
	S fromViewValue(T value) throws JSONException;

	T toViewValue(S value) throws JSONException;

	Class<S> getSourceType();

	Class<T> getTargetType();

	/** The server-side type, as ImageCache checks a variant's value before it takes it. */
	default Class<S> getValueType()
	{
		return getSourceType();
	}

	/** Takes a variant's value ahead of its use (ImageCache's image preloading converts it once). */
	default void accept(final S value) throws JSONException
	{
		toViewValue(value);
	}
}
