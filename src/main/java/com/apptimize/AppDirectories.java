package com.apptimize;

import android.content.Context;

import java.io.File;

/** The SDK's own directories. */
final class AppDirectories
{
	private AppDirectories()
	{
	}

	/** The SDK's cache directory inside the app's cache. */
	static File getCacheDir(final Context context)
	{
		return new File(context.getCacheDir(), Apptimize.TAG);
	}
}
