package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/** Config files kept under the app's files directory, one file per key. */
final class CacheFiles
{
	private static final String TAG = CacheFiles.class.getSimpleName();

	private CacheFiles()
	{
	}

	static File getConfigDir(final Context context)
	{
		final File dir = new File(context.getFilesDir(), TAG);
		dir.mkdirs();
		return dir;
	}

	static File getConfigFile(final Context context, final String key)
	{
		return new File(getConfigDir(context), key);
	}

	/** Reads the file of a key and deletes it: a config that is used once. */
	static TimestampedValue loadConfig(final Context context, final Environment environment, final String key)
	{
		final TimestampedValue value = loadLatestConfig(context, environment, key);
		getConfigFile(context, key).delete();
		return value;
	}

	/** Reads the file of a key, or null when there is none. */
	static TimestampedValue loadLatestConfig(final Context context, final Environment environment, final String key)
	{
		final File file = getConfigFile(context, key);
		if (!file.isFile())
		{
			return null;
		}
		try (InputStream input = new FileInputStream(file))
		{
			return new TimestampedValue(new Date(file.lastModified()),
					new String(IoUtils.readFully(input), StandardCharsets.UTF_8));
		}
		catch (final IOException e)
		{
			environment.getErrorReporter().recordError(ErrorCode.CACHED_CONFIG, e);
			return null;
		}
	}
}
