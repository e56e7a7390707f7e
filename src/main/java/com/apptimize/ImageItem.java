/*
 * Config item whose typed value is an image URL string, with its hide and show conditions given by
 * the caller.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A config item that sets an image by its URL. */
class ImageItem extends TypedItem<String>
{
	ImageItem(final String name, final String value, final HideConditions hideConditions, final ShowConditions showConditions)
	{
		super(name, value, hideConditions, showConditions);
	}

	static ImageItem fromJson(final JSONObject json, final HideConditions hideConditions, final ShowConditions showConditions) throws JSONException
	{
		// getString throws JSONException when the key is missing, failing the caller's parse.
		return new ImageItem(json.getString(KEY), json.getString(KEY), hideConditions, showConditions);
	}
}
