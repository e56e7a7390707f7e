package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A config item that sets an image by its URL. */
class ImageItem extends TypedItem<String>
{
	ImageItem(final String name, final String value, final HideConditions attributes, final ShowConditions actions)
	{
		super(name, value, attributes, actions);
	}

	static ImageItem fromJson(final JSONObject json, final HideConditions attributes, final ShowConditions actions) throws JSONException
	{
		return new ImageItem(json.getString(KEY), json.getString(KEY), attributes, actions);
	}
}
