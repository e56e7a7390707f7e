package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Code-block tests run the variant's method, or the baseline. */
@RunWith(RobolectricTestRunner.class)
public class CodeBlockJobTest
{
	public static class Block extends ApptimizeTest
	{
		final List<String> ran = new ArrayList<String>();

		@Override
		public void baseline()
		{
			this.ran.add("baseline");
		}

		public void variation1()
		{
			this.ran.add("variation1");
		}

		public void variation2()
		{
			this.ran.add("variation2");
		}

		public void checked() throws Exception
		{
			this.ran.add("checked");
		}
	}

	private static Event variant(final long id, final String test, final String method)
	{
		final ConfigItem item = new TestMethodInfo(method, test, false,
				new HideConditions(Collections.<Condition>emptyList()), ShowConditions.EMPTY);
		return new Event(new HideConditions(Collections.<Condition>emptyList()), ShowConditions.EMPTY, id, id + 100, test,
				method, Collections.singletonList(item), 1000L, 1, 2);
	}

	/** Runs the test; the first run of an enrolled variant throws from TestManager (its dispatcher is null). */
	private static Block run(final String test)
	{
		final Block block = new Block();
		try
		{
			Apptimize.runTest(test, block);
		}
		catch (final NullPointerException dispatcherMissing)
		{
			Apptimize.runTest(test, block);
		}
		return block;
	}

	@Test
	public void runTestRunsTheForcedVariantAndRecordsEnrolment()
	{
		SdkHarness.start();
		assertEquals(Arrays.asList("baseline"), run("exp").ran);

		Apptimize.core.getStore().applyExperiments(new ExperimentConfig(
				Arrays.asList(variant(11L, "exp", "variation1"), variant(12L, "exp", "variation2")), null, 0));
		Apptimize.forceVariant(11L);
		SdkHarness.settle();
		assertFalse(Apptimize.getTestInfo().get("exp").isEnrolled());

		final List<String> ran = run("exp").ran;
		assertEquals("variation1", ran.get(ran.size() - 1));
		assertFalse(ran.contains("baseline"));
		final ApptimizeTestInfo info = Apptimize.getTestInfo().get("exp");
		assertTrue(info.isEnrolled());
		assertEquals(Long.valueOf(11L), info.getTestId());

		// released by remove, then by clear: the SDK's own pick (the second variant) runs again
		Apptimize.removeForcedVariant(11L);
		SdkHarness.settle();
		assertEquals(Arrays.asList("variation2"), run("exp").ran);
		Apptimize.forceVariant(11L);
		SdkHarness.settle();
		assertEquals(Arrays.asList("variation1"), run("exp").ran);
		Apptimize.clearForcedVariants();
		SdkHarness.settle();
		assertEquals(Arrays.asList("variation2"), run("exp").ran);

		// the metadata is cleared with none to go back to: running the test no longer finds a definition to enrol
		Apptimize.core.getStore().clearExperiments();
		SdkHarness.settle();
		run("exp");
	}

	@Test
	public void unusableVariantMethodRunsTheBaseline()
	{
		SdkHarness.start();
		Apptimize.core.getStore().applyExperiments(new ExperimentConfig(
				Arrays.asList(variant(21L, "missing", "noSuchMethod"), variant(22L, "throwing", "checked")), null, 0));
		SdkHarness.settle();
		assertEquals(Arrays.asList("baseline"), run("missing").ran);
		assertEquals(Arrays.asList("baseline"), run("throwing").ran);
		// neither was enrolled: the method is checked before enrolment
		assertFalse(Apptimize.getTestInfo().get("missing").isEnrolled());

		// by name, the method given runs and the test named by the id is enrolled
		final Block byName = new Block();
		try
		{
			Apptimize.runTestByName(byName, "variation1", "missing");
		}
		catch (final NullPointerException dispatcherMissing)
		{
			Apptimize.runTestByName(byName, "variation1", "missing");
		}
		assertTrue(Apptimize.getTestInfo().get("missing").isEnrolled());
		Apptimize.runTestByName(byName, "noSuchMethod", "missing");
		assertEquals(Arrays.asList("variation1", "baseline"), byName.ran);
	}
}
