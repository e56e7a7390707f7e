package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * State kept across restarts, the kill switch and the network pause. Tests share one SDK. The saved
 * variants (Snapshot JSON, all keys hidden: "") do not load again, and a pause is not saved (its event sink's
 * method name is hidden): neither is tested.
 */
@RunWith(RobolectricTestRunner.class)
public class PersistenceJobTest
{
	/** Waits up to 5 s for the preferences to be (or no longer be) empty. */
	private static void awaitEmpty(final SharedPreferences preferences, final boolean empty) throws InterruptedException
	{
		for (int round = 0; round < 500 && preferences.getAll().isEmpty() != empty; round++)
		{
			Thread.sleep(10);
		}
	}

	/** A TestManager saves when it stops; the next one on the same store (a restart) loads it; a cleared value is removed. */
	@Test
	public void testStateIsKeptAcrossRestarts() throws InterruptedException
	{
		SdkHarness.start();
		final Context context = RuntimeEnvironment.getApplication();
		final String name = Apptimize.TAG + '.' + SdkHarness.APP_KEY + ".restart";
		final SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		final TestManager before = new TestManager(new NamedStoreProvider(context, name), Apptimize.engine);
		synchronized (before)
		{
			before.lastVersion = 9L;
		}
		before.stop();
		awaitEmpty(preferences, false);
		final TestManager after = new TestManager(new NamedStoreProvider(context, name), Apptimize.engine);
		assertEquals(9L, after.getLastVersion());

		synchronized (after)
		{
			after.lastVersion = -1L;
		}
		after.stop();
		awaitEmpty(preferences, true);
		assertEquals(-1L, new TestManager(new NamedStoreProvider(context, name), Apptimize.engine).getLastVersion());
	}

	/** Starts an event log on the named store, logs the events, and waits until they are stored. */
	private static EventManager logAndStore(final String store, final String... names) throws InterruptedException
	{
		final EventManager log = new EventManager(new NamedStoreProvider(RuntimeEnvironment.getApplication(), store),
				new Uploader(null), new RuntimeSettings(true, true), SdkHarness.APP_KEY, new EventManager.Listener()
				{
					@Override
					public void onEvent(final JSONObject event)
					{
					}
				});
		final int stored = log.getPending().size();
		for (final String name : names)
		{
			log.record(name, null);
		}
		for (int round = 0; round < 500 && log.eventQueue.size() < names.length; round++)
		{
			Thread.sleep(10);
		}
		log.worker.post(log.eventQueue::flush);
		for (int round = 0; round < 500 && log.getPending().size() < stored + names.length; round++)
		{
			Thread.sleep(10);
		}
		return log;
	}

	/** Events waiting for upload survive a restart, and the next event log numbers on after them. */
	@Test
	public void storedEventsSurviveARestartAndTheirNumberingGoesOn() throws InterruptedException
	{
		SdkHarness.start();
		logAndStore("restart-events", "first", "second");
		final List<JSONObject> pending = logAndStore("restart-events", "third").getPending();
		assertEquals(3, pending.size());
		assertTrue(pending.toString().contains("first"));
		for (int index = 0; index < pending.size(); index++)
		{
			assertEquals(index + 1L, pending.get(index).optLong("seq"));
		}
	}

	/**
	 * The server's metadata reply names this device: the SDK turns itself off and refuses the facade's calls. The
	 * request fails here (its method is a hidden string), so a stand-in client gives the reply to the fetch.
	 */
	@Test
	public void killSwitchRefusesTheFacadesCalls() throws JSONException, IOException
	{
		SdkHarness.start();
		Apptimize.setCustomerUserId("before");
		assertEquals("before", Apptimize.getCustomerUserId());
		// the settings' field name and the device label are hidden strings (empty)
		final JSONObject reply = new JSONObject().put("", new JSONArray().put(CommonUtils.getDefaultLabel()));
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1/").openConnection();
		final ApiClient server = new ApiClient(null, null, null, null, null, null)
		{
			@Override
			public synchronized void requestJson(final String url, final String cacheTag, final ResponseCallback<JSONObject> callback)
			{
				callback.onSuccess(reply, connection);
			}
		};
		new StartupTask.MetaDataFetch(new ConfigFetcher(server), "", Apptimize.core.getStore(), Apptimize.engine).run();
		assertFalse(Apptimize.initialized);
		assertFalse(Apptimize.config.isEnabled());
		Apptimize.setCustomerUserId("after");
		assertNull(Apptimize.getCustomerUserId());
	}

	/** A paused SDK skips its requests until it is resumed. */
	@Test
	public void networkPauseSkipsRequestsUntilResumed()
	{
		SdkHarness.start();
		final NetworkAvailabilityGate gate = Apptimize.networkGate;
		assertFalse(gate.shouldSkipUpload());
		Apptimize.setNetworkPaused(true);
		assertTrue(gate.shouldSkipUpload());
		Apptimize.setNetworkPaused(false);
		assertFalse(gate.shouldSkipUpload());
	}
}
