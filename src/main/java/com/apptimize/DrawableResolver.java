package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/** Resolves the images of visual variants: URI to loaded Drawable and back. */
interface DrawableResolver
{
	Drawable getDrawable(URI uri);

	URI getUri(Drawable drawable);
}
