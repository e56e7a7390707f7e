package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Goals, events with a value and metrics. TestManager's dispatcher is null here (its method names are
 * hidden strings), so each call ends in a logged NullPointerException after the variants' metrics are written
 * and before the event reaches the event log.
 */
@RunWith(RobolectricTestRunner.class)
public class GoalsJobTest
{
	private TestManager counters;

	@Before
	public void start() throws Exception
	{
		SdkHarness.start();
		final Field field = ExperimentManager.class.getDeclaredField("counterStore");
		field.setAccessible(true);
		this.counters = (TestManager) field.get(Apptimize.core.getStore());
	}

	/** A variant of the user, as decided metadata leaves it in the test state. */
	private TestEntry variant(final long id)
	{
		final TestEntry entry = TestEntry.create(new Event(new HideConditions(Collections.<Condition>emptyList()),
				ShowConditions.EMPTY, id, id * 10, "variant", "test", new ArrayList<ConfigItem>(), null, 1, 1));
		synchronized (this.counters)
		{
			this.counters.state = new Snapshot(Collections.singletonMap(id, entry), Collections.<TestEntry>emptyList(),
					this.counters.state.getTimestamp());
		}
		return entry;
	}

	/** Goals count one each, event values add up, a metric keeps its last value. */
	@Test
	public void goalsEventsAndMetricsReachTheVariantsMetrics()
	{
		final TestEntry entry = variant(7L);
		Apptimize.track("signup");
		Apptimize.track("signup");
		Apptimize.track(null);
		Apptimize.track("spent", 2.5);
		Apptimize.track("spent", 1.0);
		Apptimize.setMetric("level", 3.0);
		Apptimize.setMetric("level", 4.0);
		SdkHarness.settle();

		assertEquals(2.0, entry.metrics.counters.get("signup"), 0.0);
		assertEquals(3.5, entry.metrics.counters.get("spent"), 0.0);
		assertEquals(4.0, entry.metrics.values.get("level"), 0.0);
		// no counter for the metric or the unnamed goal, no value for the event
		assertEquals(2, entry.metrics.counters.size());
		assertEquals(1, entry.metrics.values.size());
	}

	/** Runs what the event log's worker has queued. */
	private static void idle(final EventManager log)
	{
		Shadows.shadowOf(log.worker.getLooper()).idle();
	}

	/**
	 * An event with data reaches the event log (a copy of the data, not counted for a system event) and stays
	 * there when the upload fails: the results server's address and request method are hidden strings here.
	 */
	@Test
	public void eventWithDataIsLoggedAndKeptWhenTheUploadFails()
	{
		final TestEntry entry = variant(8L);
		final EventManager log = Apptimize.core.getStore().eventLog;
		idle(log);
		final int before = log.countPendingEvents();
		final Map<String, Object> data = new HashMap<>();
		data.put("screen", "cart");
		Apptimize.trackEventWithData("opened", EventType.SYSTEM, data);
		SdkHarness.settle();
		data.put("screen", "changed");
		idle(log);
		assertEquals(before + 1, log.countPendingEvents());
		assertTrue(entry.metrics.counters.isEmpty());
		log.worker.post(() -> log.eventQueue.flush());
		idle(log);
		final String stored = log.getPending().toString();
		assertTrue(stored, stored.contains("opened") && stored.contains("cart") && !stored.contains("changed"));

		// metadata with an experiment: the results (with the events) are sent, and the request fails
		Dispatcher.runAndWait(() -> Apptimize.core.getStore().applyExperiments(new ExperimentConfig(null,
				Collections.singletonList(new ExperimentConfig(null, null, 0)), 1)));
		Apptimize.core.getStore().sendPendingEvents();
		idle(log);
		assertTrue(log.getPending().toString().contains("opened"));
	}
}
