package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's foreground/background phases (LifecycleTracker) reach the store and the editor channel.
 * Robolectric gives every test a new Application, so only the first setup's LifecycleManager sees activities:
 * the SDK test is the one test here that calls setup, the others build their own tracker.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleJobTest
{
	static final class Recorder implements ForegroundListener
	{
		final List<String> phases = new CopyOnWriteArrayList<String>();

		@Override
		public void onActivityLaunched(final Activity activity)
		{
			this.phases.add("launched");
		}

		@Override
		public void onBackground()
		{
			this.phases.add("background");
		}

		@Override
		public void onReturnToForeground(final Activity activity)
		{
			this.phases.add("changed");
		}
	}

	/** Waits until the single-threaded scheduler has run what is due now (the move to the background). */
	private static void drain() throws Exception
	{
		ThreadPools.scheduledExecutor.submit(new Runnable()
		{
			@Override
			public void run()
			{
			}
		}).get(5, TimeUnit.SECONDS);
	}

	private static void await(final Callable<Boolean> condition) throws Exception
	{
		final long end = System.currentTimeMillis() + 5000;
		while (!condition.call() && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	/** The tracker holds activities weakly: the test keeps them while it runs. */
	private final List<ActivityController<Activity>> launched = new ArrayList<ActivityController<Activity>>();

	private ActivityController<Activity> launch()
	{
		final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		this.launched.add(controller);
		return controller;
	}

	private static LifecycleTracker newTracker(final AppCache cache)
	{
		return new LifecycleTracker(LifecycleManager.create(RuntimeEnvironment.getApplication()),
				environment, cache);
	}

	private static final Environment environment = new Environment(new EventRecorder(), new TaskFactory(),
			new SessionRegistry(Looper.getMainLooper()), new RuntimeSettings(true, true));

	/** Launch starts the session and connects the editor; background uploads and disconnects; return reconnects. */
	@Test
	public void phasesReachTheStoreAndTheEditorChannel() throws Exception
	{
		SdkHarness.start();
		final ExperimentManager store = Apptimize.core.getStore();
		final StateMachine channel = Apptimize.core.getMessenger().transport;
		// the session that fetched metadata leaves (the fetch itself fails: its HTTP method is a hidden string)
		final Field holder = ExperimentManager.class.getDeclaredField("stateHolder");
		holder.setAccessible(true);
		((StateStore) holder.get(store)).setSession(new PersistedConfigInfo(new ExperimentConfig(null,
				Collections.singletonList(new ExperimentConfig()), 1), null, 5L, null));
		final Field changed = Uploader.class.getDeclaredField("changed");
		changed.setAccessible(true);
		final Recorder recorder = new Recorder();
		Apptimize.tracker.addListener(recorder);

		final ActivityController<Activity> first = launch();
		assertEquals(Arrays.asList("launched"), recorder.phases);
		assertFalse(store.getCurrentSession().getSessionAttributes().isEmpty());
		assertNotEquals(ConnectionState.DISCONNECTED, channel.state);

		store.uploader.notifyChanged();
		first.pause().stop();
		drain();
		assertEquals(Arrays.asList("launched", "background"), recorder.phases);
		assertEquals(ConnectionState.DISCONNECTED, channel.state);
		// the upload runs on the pool: it takes the pending results (the request then fails on a hidden string)
		await(new Callable<Boolean>()
		{
			@Override
			public Boolean call() throws Exception
			{
				return !changed.getBoolean(store.uploader);
			}
		});

		launch();
		assertEquals(Arrays.asList("launched", "background", "changed"), recorder.phases);
		assertNotEquals(ConnectionState.DISCONNECTED, channel.state);
	}

	/** The app goes to the background only when its last started activity stops; a late subscriber gets the phase. */
	@Test
	public void onlyTheLastActivityStoppingBackgroundsTheApp() throws Exception
	{
		final LifecycleTracker tracker = newTracker(new AppCache(RuntimeEnvironment.getApplication(), environment, true, true));
		final ActivityController<Activity> first = launch();
		final Recorder recorder = new Recorder();
		tracker.addListener(recorder);
		final ActivityController<Activity> second = launch();
		assertEquals(Arrays.asList("launched"), recorder.phases);

		first.pause().stop();
		drain();
		assertEquals(Arrays.asList("launched"), recorder.phases);
		second.pause().stop();
		drain();
		assertEquals(Arrays.asList("launched", "background"), recorder.phases);
		second.restart();
		assertEquals(Arrays.asList("launched", "background", "changed"), recorder.phases);
	}

	/** Phases are replayed to late subscribers and are not handed on while the SDK is switched off. */
	@Test
	public void replaysTheLastPhaseAndHoldsPhasesWhileDisabled() throws Exception
	{
		final AppCache cache = new AppCache(RuntimeEnvironment.getApplication(), environment, true, true);
		final LifecycleTracker tracker = newTracker(cache);
		final Recorder early = new Recorder();
		tracker.addListener(early);
		launch().pause().stop();
		drain();
		final Recorder late = new Recorder();
		tracker.addListener(late);
		assertEquals(Arrays.asList("background"), late.phases);

		cache.setDisabled(true);
		launch();
		assertEquals(Arrays.asList("launched", "background"), early.phases);
		cache.setDisabled(false);
		final Recorder later = new Recorder();
		tracker.addListener(later);
		assertEquals(Arrays.asList("changed"), later.phases);
	}
}
