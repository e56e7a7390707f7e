/*
 * Creates dynamic variables, applies experiment configs whose items carry a value for a variable's
 * key, and reads the variable back through its own value method, the facade's getDouble or
 * core.getVariable. A value of the wrong type, or one that differs from the variable's fifth
 * constructor argument, leaves the default.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dynamic variables take the variant's value, else their default. */
@RunWith(RobolectricTestRunner.class)
public class VariablesJobTest
{
	private static final HideConditions NO_HIDE = new HideConditions(Collections.<Condition>emptyList());

	private static Event variant(final long id, final String test, final ConfigItem item)
	{
		// The variant is named "v" plus the id, with variant id id + 100; each variant holds just
		// the one item.
		return new Event(NO_HIDE, ShowConditions.EMPTY, id, id + 100, test, "v" + id, Collections.singletonList(item), 1000L,
				1, 2);
	}

	private static void apply(final Event... variants)
	{
		Apptimize.core.getStore().applyExperiments(new ExperimentConfig(Arrays.asList(variants), null, 0));
		SdkHarness.settle();
	}

	@Test
	public void valueIsTheVariantsValueOrTheDefault()
	{
		SdkHarness.start();
		final ApptimizeVar<Double> price = ApptimizeVar.createDouble("price", 1.5);
		// A second create under the same name returns the first variable, and its 9.0 default is
		// ignored, so the value stays 1.5.
		assertSame(price, ApptimizeVar.createDouble("price", 9.0));
		assertTrue(VariantRegistry.getRegistry().containsKey(VariableAccess.getKey(price)));
		assertEquals(1.5, price.value(), 0);

		apply(variant(31L, "pricing", new ValueItem(VariableAccess.getKey(price), 7.0, NO_HIDE, ShowConditions.EMPTY)));
		// the first read enrols, and TestManager's enrolment step throws (its dispatcher is null): that read keeps the default
		price.value();
		assertEquals(7.0, price.value(), 0);
		// The facade's lookup by name sees the same value.
		assertEquals(7.0, Apptimize.getDouble("price", 1.5, new ApptimizeOptions()), 0);
	}

	@Test
	public void wrongTypeOrRequiredValueGivesTheDefault()
	{
		SdkHarness.start();
		final ApptimizeVar<Double> count = ApptimizeVar.createDouble("count", 2.0);
		final ApptimizeVar<String> mode = new ApptimizeVar<String>("mode", "", "plain", null, "on");
		// count is a double but gets a string-typed "3", so it keeps 2.0; mode gets "off", which
		// is not its fifth argument "on", so it keeps "plain".
		apply(variant(41L, "counting", new StringExperimentValue(VariableAccess.getKey(count), "text", "3", false,
				NO_HIDE, ShowConditions.EMPTY)),
				variant(42L, "moding", new StringExperimentValue(VariableAccess.getKey(mode), "", "off", false, NO_HIDE,
						ShowConditions.EMPTY)));
		assertEquals(2.0, count.value(), 0);
		assertEquals("plain", Apptimize.core.getVariable(mode));

		// Now the variant's value equals "on", and it comes through once the enrolling read has
		// run.
		apply(variant(43L, "moding", new StringExperimentValue(VariableAccess.getKey(mode), "", "on", false, NO_HIDE,
				ShowConditions.EMPTY)));
		try
		{
			Apptimize.core.getVariable(mode);
		}
		catch (final NullPointerException dispatcherMissing)
		{
			// the first read enrols; see above
		}
		assertEquals("on", Apptimize.core.getVariable(mode));
	}
}
