package com.apptimize;

/** Marker argument of the package constructors that stand for private ones. */
final class AccessTag
{
	private AccessTag()
	{
	}
}
