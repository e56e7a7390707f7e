package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** User attributes and values, and the customer user id, from the facade where it has a call. */
@RunWith(RobolectricTestRunner.class)
public class UserDataJobTest
{
	@Before
	public void start()
	{
		SdkHarness.start();
	}

	private static ExperimentState decision()
	{
		SdkHarness.settle();
		return Apptimize.core.getStore().getExperimentState();
	}

	@Test
	public void attributeSetByNameIsReadBackAndClearedByNull()
	{
		Apptimize.setUserAttribute("age", 30);
		Apptimize.setUserAttribute(null, "ignored");
		SdkHarness.settle();
		assertEquals(30, Apptimize.getValues(ValueKey.USER).get("age"));

		Apptimize.setUserAttribute("age", null);
		SdkHarness.settle();
		assertFalse(Apptimize.getValues(ValueKey.USER).containsKey("age"));
	}

	/** Each call stands alone: with metadata in use, the refresh after a change ends in TestManager's logged NPE. */
	@Test
	public void valuesByKeyAreKeptPerKindAndRemovedByKind()
	{
		final Map<String, Object> more = new HashMap<>();
		more.put("b", 2);
		more.put("c", "three");
		Apptimize.putValue(ValueKey.CUSTOM, "a", 1);
		Apptimize.putValues(ValueKey.CUSTOM, more);
		Apptimize.putValue(ValueKey.SESSION, "s", true);
		final Map<String, Object> custom = Apptimize.getValues(ValueKey.CUSTOM);
		assertEquals(3, custom.size());
		assertEquals(1, custom.get("a"));
		assertEquals("three", custom.get("c"));
		assertFalse(Apptimize.getValues(ValueKey.USER).containsKey("a"));

		Apptimize.removeValue(ValueKey.CUSTOM);
		assertTrue(Apptimize.getValues(ValueKey.CUSTOM).isEmpty());
		assertEquals(true, Apptimize.getValues(ValueKey.SESSION).get("s"));
	}

	/** With metadata in use, a changed attribute decides the variants again; an unchanged one or a participation does not. */
	@Test
	public void changedAttributesRefreshTargeting()
	{
		Dispatcher.runAndWait(() -> Apptimize.core.getStore().applyExperiments(new ExperimentConfig(null, null, 1)));
		final ExperimentState first = decision();
		Apptimize.setUserAttribute("plan", "gold");
		final ExperimentState second = decision();
		assertNotSame(first, second);

		Apptimize.setUserAttribute("plan", "gold");
		assertSame(second, decision());
		Apptimize.putValue(ValueKey.PARTICIPATION, "7_1", 1);
		assertSame(second, decision());
	}

	@Test
	public void customerUserIdIsPersistedReadBackAndStartsAFreshUser()
	{
		Apptimize.setUserAttribute("name", "ann");
		Apptimize.putValue(ValueKey.PARTICIPATION, "9_1", 2);
		Apptimize.setCustomerUserId("customer-1");
		assertEquals("customer-1", Apptimize.getCustomerUserId());
		assertEquals("customer-1", AppEnvironment.getCachedId(RuntimeEnvironment.getApplication()));
		// a new user: the attributes go, the participations stay
		assertTrue(Apptimize.getValues(ValueKey.USER).isEmpty());
		assertEquals(2, Apptimize.getValues(ValueKey.PARTICIPATION).get("9_1"));

		// the same id again keeps the user's attributes
		Apptimize.setUserAttribute("name", "bob");
		Apptimize.setCustomerUserId("customer-1");
		assertEquals("bob", Apptimize.getValues(ValueKey.USER).get("name"));
	}
}
