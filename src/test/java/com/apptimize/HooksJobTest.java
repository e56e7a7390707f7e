package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Without the native agent, start-up takes the no-agent path; dispatch of a hooked call is tested through
 * HookManager's entry points with a stand-in agent class as the delegate (the native trampolines call the same).
 */
@RunWith(RobolectricTestRunner.class)
public class HooksJobTest
{
	/** Stand-in for the agent class: records the id the trampoline would hand back for each hooked method. */
	public static final class Agent
	{
		static final Map<Method, Long> ids = new ConcurrentHashMap<Method, Long>();
		static int hooks;

		public static void hook(final Method method, final long id, final int nativeParams, final boolean isStatic)
		{
			ids.put(method, id);
			hooks++;
		}
	}

	private static final List<Object[]> calls = new ArrayList<Object[]>();

	private static final Listener listener = new Listener()
	{
		@Override
		public void onInvoke(final Method method, final Object receiver, final Object[] args, final Object result)
		{
			calls.add(new Object[] { receiver, args, result });
		}
	};

	static void setAgent(final Class<?> agent) throws Exception
	{
		final Field delegate = HookManager.class.getDeclaredField("delegate");
		delegate.setAccessible(true);
		delegate.set(null, agent == null ? null : new IndexedHookAgent(agent, new Environment(new EventRecorder(),
				new TaskFactory(), new SessionRegistry(Looper.getMainLooper()), new RuntimeSettings(true, true))));
	}

	@After
	public void dropAgent() throws Exception
	{
		setAgent(null);
	}

	/** The agent can't load: hooks stay off, listeners are not registered, and start-up goes on. */
	@Test
	public void withoutTheAgentHooksStayOffAndStartUpCarriesOn() throws Exception
	{
		SdkHarness.start();
		assertFalse(HookManager.canDispatch());
		assertFalse(HookManager.isSampling());
		assertTrue(Apptimize.serviceBinder != null && Apptimize.serviceBinder.viewTracker != null);

		final Method isEmpty = String.class.getMethod("isEmpty");
		HookManager.addHookIfEnabled(isEmpty, listener);
		assertEquals(Boolean.FALSE, HookManager.invokeHooked("a", isEmpty, Boolean.FALSE));
		assertTrue(calls.isEmpty());
	}

	/** StackTraceFilter (registered at hook start-up) cleans stack traces; listeners see calls; a replacement wins. */
	@Test
	public void hookedCallsReachTheirReplacementsAndListeners() throws Exception
	{
		setAgent(Agent.class);
		Startup.onHooksReady();
		final long id = Agent.ids.get(Throwable.class.getMethod("getStackTrace"));
		final StackTraceElement caller = new StackTraceElement("A", "run", "A.java", 1);
		final StackTraceElement nativeCopy = new StackTraceElement("A", "run", null, -2);
		final StackTraceElement next = new StackTraceElement("B", "main", "B.java", 3);
		final Object filtered = ArgsInvoker.invokeWithLong(new Throwable(), id,
				new StackTraceElement[] { caller, nativeCopy, next }, null, null, null, null, null, null, null);
		assertArrayEquals(new StackTraceElement[] { caller, next }, (Object[]) filtered);

		final Method trim = String.class.getMethod("trim");
		final int hooks = Agent.hooks;
		HookManager.addHook(trim, listener, 0, false);
		assertEquals("x", MethodInvoker.invoke(" x ", trim, "x", "a", null, null, null, null, null, null));
		assertEquals(1, calls.size());
		assertEquals(" x ", calls.get(0)[0]);
		// the trampoline's seven slots are trimmed to the arity of trim(): none
		assertArrayEquals(new Object[0], (Object[]) calls.get(0)[1]);

		HookManager.setReplacement(trim, (method, receiver, result) -> "replaced");
		assertEquals("replaced", HookManager.invokeHooked(" x ", trim, "x"));
		assertEquals(1, calls.size());
		// the native hook goes on once per method
		assertEquals(hooks + 1, Agent.hooks);
	}

	/** Views are left alone while a tracked activity is being laid out; a failing replacement gives the call's own result. */
	@Test
	public void dispatchSkipsViewsWhileStartedAndFallsBackOnFailure() throws Exception
	{
		setAgent(Agent.class);
		final Method getVisibility = View.class.getMethod("getVisibility");
		HookManager.setReplacement(getVisibility, (method, receiver, result) -> View.GONE);
		final View view = new View(RuntimeEnvironment.getApplication());
		HookManager.start();
		assertEquals(View.VISIBLE, HookManager.invokeHooked(view, getVisibility, View.VISIBLE));
		HookManager.stop();
		assertEquals(View.GONE, HookManager.invokeHooked(view, getVisibility, View.VISIBLE));

		final Method length = String.class.getMethod("length");
		HookManager.setReplacement(length, (method, receiver, result) -> {
			throw new IllegalStateException();
		});
		assertEquals(3, HookManager.invokeHooked("abc", length, 3));
		assertFalse(HookManager.hasPending());
	}
}
