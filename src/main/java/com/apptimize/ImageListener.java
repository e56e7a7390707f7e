package com.apptimize;

import java.net.URI;

/** The editor connection that supplies images the app cannot load itself. */
interface ImageListener
{
	void requestImage(URI uri);

	boolean isActive();

	void markDirty();
}
