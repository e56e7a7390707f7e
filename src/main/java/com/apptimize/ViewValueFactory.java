/*
 * Wraps a drawable the view already has, or a variant image's URI, as a ViewValue; the class
 * offers only static factories.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;

/** Makes drawable property values. */
final class ViewValueFactory
{
	private ViewValueFactory()
	{
	}

	static ViewValue fromDrawable(final Drawable drawable)
	{
		if (drawable instanceof ColorDrawable)
		{
			// The colour is kept too, so createDrawable builds a fresh ColorDrawable from it.
			return new ViewValue(drawable, null, ((ColorDrawable) drawable).getColor());
		}
		return new ViewValue(drawable, null, null);
	}

	static ViewValue fromUri(final URI uri)
	{
		return new ViewValue(null, uri, null);
	}
}
