package com.apptimize;

/** Marks the package constructor that stands for a private one; always passed null. */
final class AccessMarker
{
	private AccessMarker()
	{
	}
}
