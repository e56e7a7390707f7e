/*
 * Evaluates conditions, built the way a parse would build them, against maps of user attributes,
 * and then drives enrolment through the SDK. A condition's evaluate gives true, false or null,
 * where null means undetermined: a missing attribute, a missing operand or no type. The second
 * test applies two events that share one hide condition, one of which also carries a show
 * condition, and reads Apptimize.getTestInfo after each attribute change.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Conditions are evaluated against the user's attributes and decide which variants apply. */
@RunWith(RobolectricTestRunner.class)
public class TargetingJobTest
{
	/** Condition.fromJson reads every key under the hidden (empty) name, so a condition is built as it would parse. */
	private static Condition condition(final Operand operand, final ConditionType type, final Object value)
			throws Exception
	{
		final Constructor<Condition> constructor = Condition.class.getDeclaredConstructor(ConditionCategory.class,
				Operand.class, ConditionType.class, Object.class, Environment.class);
		constructor.setAccessible(true);
		// The category is derived from the type, so callers pass only operand, type and value; the
		// environment is left null.
		return constructor.newInstance(Condition.categoryOf(type), operand, type, value, null);
	}

	/**
	 * Reads alternating name, value pairs into the attribute map, e.g. user("age", 30, "plan",
	 * "pro") gives {age=30, plan=pro}; an odd count fails on pairs[i + 1].
	 */
	private static EvaluationContext user(final Object... pairs)
	{
		final Map<String, Object> attributes = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2)
		{
			attributes.put((String) pairs[i], pairs[i + 1]);
		}
		return new EvaluationContext(new SdkInfo("1"), attributes, null, null, null, null, null, 0);
	}

	@Test
	public void conditionsEvaluateAgainstTheUsersAttributes() throws Exception
	{
		final Condition inUs = condition(new ValueOperand("country"), ConditionType.EQUALS, "US");
		// The attribute "us" matches the value "US", so this comparison ignores case.
		assertTrue(inUs.evaluate(user("country", "us")));
		assertFalse(inUs.evaluate(user("country", "de")));
		// An absent attribute gives null, not false.
		assertNull(inUs.evaluate(user()));

		final Condition adult = condition(new ValueOperand("age"), ConditionType.GREATER_THAN_OR_EQUAL, 18);
		final Condition listed = condition(new ValueOperand("plan"), ConditionType.IN_LIST, Arrays.asList("gold", "pro"));
		// AND takes no operand; its value is the list of sub-conditions. Age 30 with plan "pro"
		// meets both, while age 12 fails the first, so the whole is false.
		final Condition both = condition(null, ConditionType.AND, Arrays.asList(adult, listed));
		assertTrue(both.evaluate(user("age", 30, "plan", "pro")));
		assertFalse(both.evaluate(user("age", 12, "plan", "pro")));
		// NOT_SET and IS_SET take the attribute name as their value; "plan" is absent here, so
		// this holds.
		assertTrue(condition(null, ConditionType.NOT_SET, "plan").evaluate(user("age", 30)));

		// a parsed condition has no type (all its keys are the empty hidden name): it is undetermined
		assertNull(Condition.fromJson(new JSONObject(), null).evaluate(user("country", "us")));

		// a comparison without an operand is undetermined, and the editor's report still lists it as unmatched
		final Condition noOperand = condition(null, ConditionType.EQUALS, "US");
		assertNull(noOperand.evaluate(user("country", "us")));
		assertEquals(1, new Event(new HideConditions(Collections.singletonList(noOperand)), ShowConditions.EMPTY, 1L, 101L, "exp",
				"v", Collections.<ConfigItem>emptyList(), 1000L, 1, 2).toJsonSecondary(user()).length());
	}

	@Test
	public void hideAndShowConditionsDecideEnrolment() throws Exception
	{
		SdkHarness.start();
		final List<Condition> hide = Collections.singletonList(
				condition(new ValueOperand("country"), ConditionType.EQUALS, "US"));
		final ShowConditions show = new ShowConditions(Collections.singletonList(condition(null, ConditionType.IS_SET, "vip")));
		final HideConditions hidden = new HideConditions(hide);
		Apptimize.core.getStore().applyExperiments(new ExperimentConfig(Arrays.asList(
				new Event(hidden, ShowConditions.EMPTY, 71L, 171L, "promo", "banner", Collections.<ConfigItem>emptyList(), 1000L, 1, 2),
				new Event(hidden, show, 72L, 172L, "vip", "badge", Collections.<ConfigItem>emptyList(), 1000L, 1, 2)), null, 0));
		SdkHarness.settle();
		// No country is set, so the hide condition is undetermined and both tests enrol.
		assertEquals(new HashSet<String>(Arrays.asList("promo", "vip")), Apptimize.getTestInfo().keySet());

		Apptimize.setUserAttribute("country", "US");
		SdkHarness.settle();
		// Country "US" meets the hide condition, which drops both tests, including vip, whose show
		// condition is not yet met.
		assertTrue(Apptimize.getTestInfo().isEmpty());

		// show conditions that all hold put the user in despite a hide condition
		Apptimize.setUserAttribute("vip", "yes");
		SdkHarness.settle();
		assertEquals(Collections.singleton("vip"), Apptimize.getTestInfo().keySet());
	}
}
