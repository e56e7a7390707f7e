package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Forced refresh. The metadata request fails here (ApiClient's request method is a hidden string), and
 * applying a decision off the main thread ends in TestManager.update, whose hand-over method is a hidden name:
 * the decision is made, the processed listeners are not told.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest
{
	/** Settles the SDK thread and the main looper until the background pool is seen idle twice in a row. */
	private static void quiet() throws InterruptedException
	{
		final ThreadPoolExecutor pool = ThreadPools.threadPoolExecutor;
		for (int round = 0, idle = 0; round < 300 && idle < 2; round++)
		{
			SdkHarness.settle();
			idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idle + 1 : 0;
			Thread.sleep(10);
		}
	}

	/** Each forced refresh fetches, then syncs: metadata stored since the last decision is decided on. */
	@Test
	public void forceRefreshDecidesOnTheNewestMetadata() throws InterruptedException
	{
		SdkHarness.start();
		final ExperimentManager store = Apptimize.core.getStore();
		for (int round = 1; round <= 2; round++)
		{
			quiet();
			final ExperimentConfig stored = new ExperimentConfig(Collections.<Event>emptyList(), null, round);
			store.saveEnrollment(stored, store.getUserId(), "hash" + round, false);
			quiet();
			final ExperimentState state = store.getExperimentState();
			assertNotSame(stored, state == null ? null : state.getConfigInfo().getSource());
			Apptimize.forceRefresh();
			quiet();
			assertSame(stored, store.getExperimentState().getConfigInfo().getSource());
		}
	}

	/** Two quick forced refreshes run one fetch: the flag is held until the fetch has ended (here: failed). */
	@Test
	public void aForcedRefreshInFlightTakesNoSecond() throws InterruptedException
	{
		SdkHarness.start();
		quiet();
		final ThreadPoolExecutor pool = ThreadPools.threadPoolExecutor;
		final CompletableFuture<Object> hold = new CompletableFuture<Object>();
		for (int thread = 0; thread < pool.getMaximumPoolSize(); thread++)
		{
			pool.execute(hold::join);
		}
		while (pool.getActiveCount() < pool.getMaximumPoolSize())
		{
			Thread.sleep(1);
		}
		Apptimize.forceRefresh();
		Apptimize.forceRefresh();
		SdkHarness.settle();
		assertTrue(Apptimize.syncController.isSyncing());
		assertEquals(1, pool.getQueue().size());
		hold.complete(null);
		quiet();
		assertFalse(Apptimize.syncController.isSyncing());
	}
}
