package com.apptimize;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest
{
	@Test
	public void setupBuildsTheSession()
	{
		SdkHarness.start();
		assertNotNull(Apptimize.core);
		assertNotNull(Apptimize.core.getStore());
		assertNotNull(Apptimize.tracker);
		assertTrue(Apptimize.initialized);
	}
}
