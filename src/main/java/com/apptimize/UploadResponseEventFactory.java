/*
 * Creates a new, unset UploadResponseEvent on each call.
 */
package com.apptimize;

final class UploadResponseEventFactory
{
	private UploadResponseEventFactory()
	{
	}

	static UploadResponseEvent create()
	{
		return new UploadResponseEvent();
	}
}
