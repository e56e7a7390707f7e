package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.apptimize.stubs.EditorServer;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The WebSocket channel to the dashboard's editor (the stand-in EditorServer). */
@RunWith(RobolectricTestRunner.class)
public class EditorChannelJobTest
{
	private static Application app;

	/**
	 * The channel as StartupTask and ServiceBinder build it, but pointed at the stand-in: the address would come from
	 * the Properties under a hidden (empty) key, and any value there also stops setup in NetworkAvailabilityGate.
	 */
	private static ServerMessenger channel(final EditorServer server)
	{
		SdkHarness.start();
		// Robolectric gives each test a new Application: the SDK, set up once, hears its activities too
		if (app != null && app != RuntimeEnvironment.getApplication())
		{
			RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityCallbacks((LifecycleManager) Apptimize.lifecycle));
		}
		app = RuntimeEnvironment.getApplication();
		final ExperimentManager store = Apptimize.core.getStore();
		final ServerMessenger messenger = new ServerMessenger(SdkHarness.APP_KEY, "test", "device-1", server.url("ws"),
				SocketConnection::new, store, store::scheduleSync, Apptimize.engine, false);
		new ViewTracker(EditorChannelJobTest.class.getClassLoader(), Apptimize.lifecycle, messenger, Apptimize.engine, store,
				Apptimize.dispatcher, Apptimize.imageCache, false);
		return messenger;
	}

	private static void await(final ServerMessenger messenger, final boolean ready) throws InterruptedException
	{
		for (int i = 0; i < 100 && messenger.isReady() != ready; i++)
		{
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			SdkHarness.settle();
			Thread.sleep(20);
		}
		assertEquals(ready, messenger.isReady());
	}

	/** The next message from the SDK that holds the text, skipping others (captures come whenever the views change). */
	private static String next(final EditorServer server, final String text) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			SdkHarness.settle();
			final String message = server.nextMessage(50);
			if (message != null && message.contains(text))
			{
				return message;
			}
		}
		return null;
	}

	@Test
	public void theEditorIsConnectedInTheForegroundTakesCommandsAndHearsTheApp() throws Exception
	{
		final EditorServer server = new EditorServer();
		final ServerMessenger messenger = channel(server);
		messenger.attach(Apptimize.tracker);
		final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		SdkHarness.settle();
		assertTrue(server.awaitClient(5000));
		assertEquals(SdkHarness.APP_KEY, server.header("appKey"));
		assertEquals("device-1", server.header("deviceId"));
		await(messenger, true);
		do
		{
			SdkHarness.settle(); // the captures sent on connecting
		}
		while (server.nextMessage(300) != null);

		// the command names are hidden (""): any command clears and refreshes, and the refreshed views go to the editor
		server.send("{}");
		final JSONObject capture = new JSONObject(next(server, "views")).getJSONObject("");
		assertEquals(1, capture.getJSONArray("views").length());
		// an editor reply with an image the SDK asked for is stored (its command name and fields are hidden: "")
		final String image = "abcd:efgh";
		messenger.commandHandler.handleCapture(new JSONObject().put("image", image).put("", image));
		SdkHarness.settle();
		assertTrue(new File(ImageLoader.getCacheDir(Apptimize.imageCache.imageLoader.context), image).exists());

		Apptimize.setUserAttribute("plan", "premium");
		SdkHarness.settle();
		messenger.sendKnownKeys();
		assertEquals("plan", new JSONObject(next(server, "plan")).getJSONArray("").getString(0));
		ApptimizeVar.createDouble("price", 9.99);
		SdkHarness.settle();
		messenger.sendVariables();
		assertEquals(9.99, new JSONObject(next(server, "price")).getJSONArray("").getJSONObject(0).getDouble("value"), 0);

		// in the background the channel is let go
		controller.pause().stop();
		await(messenger, false);
	}

	@Test
	public void aMessageThatIsNotJsonDropsTheConnection() throws Exception
	{
		final EditorServer server = new EditorServer();
		final ServerMessenger messenger = channel(server);
		messenger.setBackgrounded(false);
		assertTrue(server.awaitClient(5000));
		await(messenger, true);
		server.send("not json");
		await(messenger, false);
	}
}
