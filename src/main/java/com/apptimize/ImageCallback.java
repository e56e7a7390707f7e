package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/** Told when ImageLoader has an image, for the request that asked for it. */
interface ImageCallback
{
	void onImageLoaded(URI uri, Bitmap bitmap, int requestId);
}
