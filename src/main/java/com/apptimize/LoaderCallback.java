/*
 * Passes each loaded bitmap, with its URI and request id, unchanged to the owning cache's
 * onBitmapLoaded.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/** Hands ImageLoader's images to ImageCache. */
final class LoaderCallback implements ImageCallback
{
	private final ImageCache owner;

	LoaderCallback(final ImageCache owner, final ImageAccessMarker marker)
	{
		this.owner = owner;
	}

	@Override
	public void onImageLoaded(final URI uri, final Bitmap bitmap, final int requestId)
	{
		this.owner.onBitmapLoaded(uri, bitmap, requestId);
	}
}
