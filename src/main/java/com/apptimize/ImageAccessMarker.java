package com.apptimize;

/** Marks the package constructors of the image classes that stand for private ones; always passed null. */
final class ImageAccessMarker
{
	private ImageAccessMarker()
	{
	}
}
