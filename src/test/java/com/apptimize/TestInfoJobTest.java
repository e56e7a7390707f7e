/*
 * Applies two variants of test "alpha", forces the second, and checks what the facade reports.
 * getTestInfo lists only the enrolled test with the forced variant's details, while getHistory has
 * an entry for each variant in the metadata.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Test info for the enrolled variants, history for every variant of the metadata. */
@RunWith(RobolectricTestRunner.class)
public class TestInfoJobTest
{
	/**
	 * Both ids derive from one number: 52 gives the event id 52, reported as the test id, and the
	 * variant id 152; start 5000 ms, cycle 3 and phase 4 are what the info then reports.
	 */
	private static Event variant(final long id, final String test, final String name)
	{
		final HideConditions none = new HideConditions(Collections.<Condition>emptyList());
		return new Event(none, ShowConditions.EMPTY, id, id + 100, test, name,
				Collections.<ConfigItem>singletonList(new TestMethodInfo(name, test, false, none, ShowConditions.EMPTY)), 5000L,
				3, 4);
	}

	@Test
	public void testInfoDescribesTheEnrolledVariantAndHistoryEveryVariant()
	{
		SdkHarness.start();
		assertTrue(Apptimize.getTestInfo().isEmpty());

		Apptimize.core.getStore().applyExperiments(new ExperimentConfig(
				Arrays.asList(variant(51L, "alpha", "control"), variant(52L, "alpha", "blue")), null, 0));
		Apptimize.forceVariant(52L);
		SdkHarness.settle();

		final Map<String, ApptimizeTestInfo> infos = Apptimize.getTestInfo();
		assertEquals(Collections.singleton("alpha"), infos.keySet());
		final ApptimizeTestInfo info = infos.get("alpha");
		assertEquals("alpha", info.getTestName());
		assertEquals("blue", info.getEnrolledVariantName());
		assertEquals(Long.valueOf(152L), info.getEnrolledVariantId());
		assertEquals(Long.valueOf(52L), info.getTestId());
		assertEquals(5000L, info.getTestStartedDate().getTime());
		assertEquals(3, info.getCycle());
		assertEquals(4, info.getPhase());

		final Map<Long, Map<String, Object>> history = Apptimize.getHistory();
		// 51 is listed although the user is in 52.
		assertEquals(new HashSet<Long>(Arrays.asList(51L, 52L)), history.keySet());
		assertTrue(history.get(51L).containsValue("alpha"));
	}
}
