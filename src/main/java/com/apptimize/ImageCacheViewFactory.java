package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/** Gives views the drawables ImageCache has loaded, and the URI of a drawable it handed out. */
final class ImageCacheViewFactory implements DrawableResolver
{
	private final ImageCache owner;

	ImageCacheViewFactory(final ImageCache owner, final ImageAccessMarker marker)
	{
		this.owner = owner;
	}

	@Override
	public Drawable getDrawable(final URI uri)
	{
		synchronized (this.owner)
		{
			return this.owner.drawablesByUri.get(uri);
		}
	}

	@Override
	public URI getUri(final Drawable drawable)
	{
		synchronized (this.owner)
		{
			return this.owner.uriByDrawable.get(drawable);
		}
	}
}
