/*
 * Registers a run listener that records each enrolment as test/variant/firstRun and a processed
 * listener counted down by a latch, then starts the SDK. Applying one config and settling counts
 * the latch from 2 to 1. Running the "checkout" block enrols the user and fires the run listener
 * once. After the processed listener is removed and that removal has settled, applying a second
 * config leaves the count at 1.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The run listener hears enrolments, the processed listeners hear each applied decision. */
@RunWith(RobolectricTestRunner.class)
public class ListenersJobTest
{
	public static class Block extends ApptimizeTest
	{
		@Override
		public void baseline()
		{
		}

		public void green()
		{
		}
	}

	/**
	 * One event for test "checkout", variant "green", with variant id id + 100 and a single item
	 * naming Block's green method; the ids 61 and 62 keep the two applies apart.
	 */
	private static ExperimentConfig config(final long id)
	{
		final HideConditions none = new HideConditions(Collections.<Condition>emptyList());
		return new ExperimentConfig(Collections.singletonList(new Event(none, ShowConditions.EMPTY, id, id + 100, "checkout",
				"green", Collections.<ConfigItem>singletonList(new TestMethodInfo("green", "checkout", false, none,
						ShowConditions.EMPTY)), 1000L, 1, 2)), null, 0);
	}

	@Test
	public void listenersHearEnrolmentAndProcessedMetadata() throws Exception
	{
		final List<String> runs = new CopyOnWriteArrayList<String>();
		final CountDownLatch ran = new CountDownLatch(1);
		// Starts at 2 so one notification leaves 1; a second one, heard after removal, would reach
		// 0 and fail the last assertion.
		final CountDownLatch processed = new CountDownLatch(2);
		final Apptimize.OnExperimentsProcessedListener listener = new Apptimize.OnExperimentsProcessedListener()
		{
			@Override
			public void onExperimentsProcessed()
			{
				processed.countDown();
			}
		};
		Apptimize.setOnExperimentRunListener(new Apptimize.OnExperimentRunListener()
		{
			@Override
			public void onExperimentRun(final String testName, final String variantName, final boolean firstRun)
			{
				runs.add(testName + "/" + variantName + "/" + firstRun);
				ran.countDown();
			}
		});
		Apptimize.addOnExperimentsProcessedListener(listener);
		SdkHarness.start();

		Apptimize.core.getStore().applyExperiments(config(61L));
		SdkHarness.settle();
		assertEquals(1, processed.getCount());
		try
		{
			Apptimize.runTest("checkout", new Block());
		}
		catch (final NullPointerException dispatcherMissing)
		{
			// TestManager's enrolment step throws after the listener was told (its dispatcher is null)
		}
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("checkout/green/true"), runs);

		Apptimize.removeOnExperimentsProcessedListener(listener);
		SdkHarness.settle();
		Apptimize.core.getStore().applyExperiments(config(62L));
		SdkHarness.settle();
		assertEquals(1, processed.getCount());
	}
}
