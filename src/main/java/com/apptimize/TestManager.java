package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Test manager.  Holds the current test state, applies state updates and
 * records per-variant events.
 */
public class TestManager implements EventTarget
{
	private Environment settings;
	private final SettingsStore scheduler;
	private ReflectiveEventDispatcher reporter;

	/** All test configs */
	ConfigSnapshot state = new ConfigSnapshot();
	/** If this goes backwards, don't apply the config update, because it's stale */
	long lastVersion = -1;

	/** Whether this test manager is stopped. */
	private volatile boolean stopped = false;

	/** Encoded string table, decoded at class load. */
	private static final String[] strings;

	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", ""
		};
		strings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			strings[n] = decode(encoded[n]);
		}
	}

	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int key;
			switch (n % 5) {
				case 0:
					key = 16;
					break;
				case 1:
					key = 97;
					break;
				case 2:
					key = 126;
					break;
				case 3:
					key = 39;
					break;
				default:
					key = 65;
					break;
			}
			chars[n] = (char) (chars[n] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public long getElapsed() {
		try {
			return IoUtils.computeHash(JsonConverter.toMap(state.toJson()));
		}
		catch (JSONException ex) {
			Log2.logWarning(TAG, strings[1], ex);
			settings.getErrorReporter().report(ErrorCode.JSON_FAILURE, ex);
			return 0;
		}
	}

	public TestManager(Lifecycle runLoop, Environment settings) {
		this.settings = settings;
		scheduler = new SettingsStore(this, runLoop, settings);
		scheduler.registerSetting(SettingsStore.jsonObjectSetting, new TestStateLoader(this, settings));
		scheduler.registerSetting(SettingsStore.longSetting, new LastVersionSetting(this));
		scheduler.registerSetting(SettingsStore.jsonObjectSetting, new TestStateSetting(this, settings));
		try {
			reporter = new MethodRegistrar(this)
				.register(strings[4], TestManager.class.getDeclaredMethod("", long.class))
				.register(strings[2], TestManager.class.getDeclaredMethod("", String.class, double.class))
				.register(strings[3], TestManager.class.getDeclaredMethod("", String.class, double.class))
				.build(settings.getThreadContext());
			store = new StoreRegistrar(this).register(strings[6], TestManager.class.getDeclaredMethod("", Map.class)).build(settings.getThreadContext());
		} catch (NoSuchMethodException ex) {
			Log2.logDebugException(TAG, strings[5], ex);
		}
		start();
	}

	private Store store;

	@Override
	public void start() { scheduler.loadFromStorage(); }
	@Override
	public void stop() {
		settings.getThreadContext().checkThread();
		scheduler.saveSoon();
	}
	@Override
	public void reset() {
		settings.getThreadContext().checkThread();
		reporter.recordTime(getElapsed());
	}
	public synchronized void shutdown() {
		stopped = true;
		scheduler.disable();
	}

	protected synchronized ConfigSnapshot getState() {
		return state;
	}

	protected synchronized long getLastVersion() {
		return lastVersion;
	}

	protected synchronized void applySnapshot(ConfigSnapshot updatedState) {
		int stopEarly = RuntimeFlags.stopEarly;
		if (stopped)
			return;
		settings.getThreadContext().checkThread();
		if (updatedState.getTimestamp() < 0) {
			throw new IllegalStateException(strings[14]);
		}
		// Ignore stale and repeated versions
		if (updatedState.getTimestamp() < lastVersion) {
			Log2.logNotice(TAG, strings[15]);
			return;
		}
		if (updatedState.getTimestamp() == lastVersion) {
			Log2.logInfo(TAG, strings[13]);
			return;
		}
		lastVersion = updatedState.getTimestamp();

		Set<String> fullIds = new HashSet<>();
		for (VariantState variant : updatedState.getVariantList()) {
			fullIds.add(variant.definition.getId());
			if (stopEarly != 0) {
				break;
			}
		}
		// Rebuild the current state's variant list without the variants the update contains
		Boolean foundOne = false;
		List<VariantState> newVariantDefinitions = new ArrayList<>();
		for (VariantState ourState : state.getVariantList()) {
			if (fullIds.contains(ourState.definition.getId())) {
				foundOne = true;
				if (stopEarly == 0) {
					continue;
				}
			}
			newVariantDefinitions.add(ourState);
			if (stopEarly != 0) {
				break;
			}
		}
		if (foundOne) {
			boolean sameRevision = state.getTimestamp() == updatedState.getTimestamp();
			if (!sameRevision) {
				state = new ConfigSnapshot(state.getVariantsById(), newVariantDefinitions, state.getTimestamp() + 1);
			}
			if (sameRevision || stopEarly != 0) {
				// Only replace the list if it actually changed
				if (!newVariantDefinitions.equals(state.getVariantList())) {
					long newTimestamp = state.getTimestamp();
					if (!newVariantDefinitions.isEmpty()) {
						newTimestamp += 1;
					}
					state = new ConfigSnapshot(state.getVariantsById(), newVariantDefinitions, newTimestamp);
				}
			}
		}
		reporter.flushAndRecord(getElapsed());
	}

	protected synchronized void stopTest(long variantId) {
		ReflectionLog.traceArgument(strings[7], Long.valueOf(variantId));
		if (stopped)
			return;
		VariantState state = this.state.getVariantsById().get(variantId);
		ReflectionLog.traceValue(strings[8], state);
		if (state == null)
			return;

		state.markStopped();
		bumpVersion();
		reporter.trackEvent(strings[9], getElapsed(), new Object[]{Long.valueOf(variantId)});
	}

	protected synchronized void recordCounter(String name, double incr) {
		int stopEarly = RuntimeFlags.stopEarly;
		if (stopped)
			return;
		for (VariantState state : this.state.getVariantsById().values()) {
			Log2.logDebug(TAG, strings[18] + state.definition.getName() + strings[20]);
			state.metrics.addToCounter(name, incr);
			if (stopEarly != 0) {
				break;
			}
		}
		bumpVersion();
		reporter.trackEvent(strings[19], getElapsed(), new Object[]{name, Double.valueOf(incr)});
	}

	protected synchronized void recordMetric(String name, double value) {
		int stopEarly = RuntimeFlags.stopEarly;
		if (stopped)
			return;
		for (VariantState state : this.state.getVariantsById().values()) {
			Log2.logDebug(TAG, strings[11] + state.definition.getName() + strings[12]);
			state.metrics.recordValue(name, value);
			if (stopEarly != 0) {
				break;
			}
		}
		bumpVersion();
		reporter.trackEvent(strings[10], getElapsed(), new Object[]{name, Double.valueOf(value)});
	}

	/** Bumps the state's revision number. */
	private synchronized void bumpVersion() {
		state = new ConfigSnapshot(state.getVariantsById(), state.getVariantList(), state.getTimestamp() + 1);
	}

	/**
	 * Update the test manager contents (VariantsById and VariantList).
	 * A null argument keeps the current value.  Off the owning thread the update
	 * is handed over as JSON.
	 */
	protected synchronized void update(Map<Long, VariantState> newTestsById, List<VariantState> newVariantDefinitions) {
		if (newTestsById == null) newTestsById = state.getVariantsById();
		if (newVariantDefinitions == null) newVariantDefinitions = state.getVariantList();

		if (!settings.getThreadContext().isCurrentThread()) {
			try {
				applyJson(JsonConverter.toMap(new ConfigSnapshot(newTestsById, newVariantDefinitions, -1).toJson()));
			} catch (JSONException ex) {
				Log2.logInfo(TAG, strings[0]);
				settings.getErrorReporter().report(ErrorCode.JSON_FAILURE, ex);
			}
			return;
		}

		long newTimestamp = state.getTimestamp() + 1;
		state = new ConfigSnapshot(newTestsById, newVariantDefinitions, newTimestamp);

		if (settings.getThreadContext().isCurrentThread()) {
			this.scheduler.saveSoon();
		}
	}

	private synchronized void applyJson(Map<Object, Object> json) {
		if (settings.getThreadContext().isCurrentThread()) {
			try {
				ConfigSnapshot jnewState = ConfigSnapshot.fromJson(JsonConverter.toJsonObject(json), settings);
				update(jnewState.getVariantsById(), jnewState.getVariantList());
				return;
			} catch (JSONException ex) {
				Log2.logInfo(TAG, strings[16]);
				settings.getErrorReporter().report(ErrorCode.JSON_FAILURE, ex);
				if (RuntimeFlags.stopEarly == 0) {
					return;
				}
			}
		}
		store.post(strings[17], json);
	}

	/** Log tag */
	static private final String TAG = TestManager.class.getSimpleName();
}
