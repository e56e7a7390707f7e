package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Properties;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** Setup. The refusal runs first, before any setup took effect; the wait test then opens the metadata latch. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartJobTest
{
	/** A Properties key the SDK does not know refuses the start; a later setup with good Properties starts. */
	@Test
	public void setupRefusesBadPropertiesThenBuildsTheSession()
	{
		final Properties bad = new Properties();
		bad.setProperty("noSuchKey", "1");
		SdkHarness.start(new ApptimizeOptions().setUpdateMetaDataTimeout(100L), bad);
		assertNull(Apptimize.core);
		assertFalse(Apptimize.initialized);

		SdkHarness.start();
		assertTrue(Apptimize.initialized);
		assertNotNull(Apptimize.core.getStore());
		// stage two: the activity lifecycle feeds the tracker, and the services are bound to it
		assertNotNull(Apptimize.lifecycle);
		assertNotNull(Apptimize.tracker);
		assertNotNull(Apptimize.serviceBinder.viewTracker);
	}

	/** Without metadata, setup holds the SDK thread for the options' timeout; processed metadata ends the wait. */
	@Test
	public void setupWaitsForMetaDataUpToTheTimeout()
	{
		SdkHarness.start();
		assertEquals(1L, Apptimize.metaDataLatch.getCount());
		final long timeout = 400L;
		long began = System.nanoTime();
		SdkHarness.start(new ApptimizeOptions().setWaitForMetaData(true).setUpdateMetaDataTimeout(timeout), new Properties());
		long waited = (System.nanoTime() - began) / 1000000L;
		assertTrue(String.valueOf(waited), waited >= timeout && waited < 4000L);

		final ExperimentManager store = Apptimize.core.getStore();
		store.recordEnrollment(new ExperimentConfig(Collections.<Event>emptyList(), null, 0), store.getUserId(), "h");
		began = System.nanoTime();
		SdkHarness.start(new ApptimizeOptions().setWaitForMetaData(true).setUpdateMetaDataTimeout(5000L), new Properties());
		waited = (System.nanoTime() - began) / 1000000L;
		assertEquals(0L, Apptimize.metaDataLatch.getCount());
		assertTrue(String.valueOf(waited), waited < 4000L);
	}
}
