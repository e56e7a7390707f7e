package com.apptimize;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Properties;

/** Starts the SDK the way an app does and lets its threads settle (shared by the job tests). */
final class SdkHarness
{
	static final String APP_KEY = "test-app-key";

	private SdkHarness()
	{
	}

	/** Apptimize.setup with the test application; the Properties may point the SDK at a stand-in server. */
	static void start(final ApptimizeOptions options, final Properties properties)
	{
		Apptimize.setup(RuntimeEnvironment.getApplication(), APP_KEY, options, properties);
		settle();
	}

	static void start()
	{
		start(new ApptimizeOptions().setUpdateMetaDataTimeout(100L), new Properties());
	}

	/** Runs what is queued on the SDK thread and on the main looper. */
	static void settle()
	{
		for (int round = 0; round < 3; round++)
		{
			Dispatcher.runAndWait(new Runnable()
			{
				@Override
				public void run()
				{
				}
			});
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
