package com.apptimize;

import org.json.JSONException;

/** Takes a variant's value of an image property and notes the image it names (ImageCache). */
interface ImageValueConverter<S, T>
{
	Class<S> getValueType();

	void accept(S value) throws JSONException;
}
