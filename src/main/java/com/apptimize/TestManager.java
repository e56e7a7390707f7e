/*
 * Holds the current snapshot of test variants and the last applied version, restores and saves
 * both through a settings store, and changes the snapshot from incoming snapshots, stop requests,
 * counters and metrics. Every method that changes state is synchronized on the manager.
 * applySnapshot, stopTest and the two record methods report the resulting state hash to the
 * reflective dispatcher. A call to update made away from the session registry's thread is turned
 * into JSON and passed to applyJson, which posts it to a store to be applied later. The
 * constructor registers three persisted settings and loads them before it returns.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test manager.  Holds the current test state, applies state updates and
 * records per-variant events.
 */
public class TestManager implements EventTarget
{
	private Environment environment;
	private final SettingsStore settingsStore;
	private ReflectiveEventDispatcher dispatcher;

	/** All test configs */
	Snapshot state = new Snapshot();
	/** If this goes backwards, don't apply the config update, because it's stale */
	long lastVersion = -1;

	/** Whether this test manager is stopped. */
	private volatile boolean stopped = false;

	/** Encoded string table, decoded at class load. */
	private static final String[] strings;

	static {
		// Each entry is decoded once here, and the class reads the results by index, so the
		// entries must keep their order.
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", ""
		};
		strings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			strings[n] = decode(encoded[n]);
		}
	}

	/**
	 * XORs each character with a key that cycles every five positions, so applying it twice
	 * returns the input; the result is interned.
	 */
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

	/**
	 * Converts the snapshot's JSON to a map and hashes that map; on a JSON failure it logs the
	 * error, reports it and returns 0.
	 */
	@Override
	public long getStateId() {
		try {
			return IoUtils.computeHash(JsonConverter.toMap(state.toJson()));
		}
		catch (JSONException ex) {
			SdkLog.warn(TAG, strings[1], ex);
			environment.getErrorReporter().recordError(ErrorCode.JSON_FAILURE, ex);
			return 0;
		}
	}

	public TestManager(NamedStoreProvider storage, Environment environment) {
		this.environment = environment;
		settingsStore = new SettingsStore(this, storage, environment);
		settingsStore.registerSetting(SettingsStore.jsonObjectSetting, new TestStateLoader(this, environment));
		settingsStore.registerSetting(SettingsStore.longSetting, new LastVersionSetting(this));
		settingsStore.registerSetting(SettingsStore.jsonObjectSetting, new TestStateSetting(this, environment));
		// If any method lookup fails, the exception is only logged, and the dispatcher or the
		// store, or both, are left unassigned.
		try {
			dispatcher = new MethodRegistrar(this)
				.register(strings[4], TestManager.class.getDeclaredMethod("", long.class))
				.register(strings[2], TestManager.class.getDeclaredMethod("", String.class, double.class))
				.register(strings[3], TestManager.class.getDeclaredMethod("", String.class, double.class))
				.build(environment.getSessionRegistry());
			store = new StoreRegistrar(this).register(strings[6], TestManager.class.getDeclaredMethod("", Map.class)).build(environment.getSessionRegistry());
		} catch (NoSuchMethodException ex) {
			SdkLog.debug(TAG, strings[5], ex);
		}
		// Loads the persisted values into the settings registered above before the constructor
		// returns.
		start();
	}

	private Store store;

	@Override
	public void start() { settingsStore.loadFromStorage(); }
	@Override
	public void stop() {
		// Must run on the session thread; it schedules a save instead of writing right away.
		environment.getSessionRegistry().checkThread();
		settingsStore.saveSoon();
	}
	@Override
	public void reset() {
		environment.getSessionRegistry().checkThread();
		dispatcher.recordTime(getStateId());
	}
	/**
	 * Once this runs, applySnapshot, stopTest and the record methods return early; the settings
	 * store is disabled, and nothing here turns it back on.
	 */
	public synchronized void shutdown() {
		stopped = true;
		settingsStore.disable();
	}

	protected synchronized Snapshot getState() {
		return state;
	}

	protected synchronized long getLastVersion() {
		return lastVersion;
	}

	protected synchronized void applySnapshot(Snapshot updatedState) {
		// When this runtime flag is nonzero, each loop below stops after its first element.
		int stopEarly = RuntimeFlags.stopEarly;
		if (stopped)
			return;
		environment.getSessionRegistry().checkThread();
		// A negative timestamp throws, and an older or equal one is logged and dropped, so
		// lastVersion only grows here.
		if (updatedState.getTimestamp() < 0) {
			throw new IllegalStateException(strings[14]);
		}
		// Ignore stale and repeated versions
		if (updatedState.getTimestamp() < lastVersion) {
			SdkLog.info(TAG, strings[15]);
			return;
		}
		if (updatedState.getTimestamp() == lastVersion) {
			SdkLog.info(TAG, strings[13]);
			return;
		}
		// Example: with lastVersion 5, an update at 5 is dropped above, while an update at 6 is
		// applied and sets lastVersion to 6.
		lastVersion = updatedState.getTimestamp();

		// Collects the ids of the update's variants so they can be filtered out of the current
		// list.
		Set<Long> fullIds = new HashSet<>();
		for (TestEntry variant : updatedState.getVariantList()) {
			fullIds.add(variant.info.getId());
			if (stopEarly != 0) {
				break;
			}
		}
		// Rebuild the current state's variant list without the variants the update contains
		Boolean foundOne = false;
		// Keeps, in their order, the current variants whose id the update lacks; foundOne records
		// whether any variant was left out.
		List<TestEntry> newVariantDefinitions = new ArrayList<>();
		for (TestEntry ourState : state.getVariantList()) {
			if (fullIds.contains(ourState.info.getId())) {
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
			// Example: the state is at 3 with variants A and B, and an update at 6 contains B; the
			// timestamps differ, so the list becomes [A] and the state moves to 4, keeping its
			// by-id map.
			boolean sameRevision = state.getTimestamp() == updatedState.getTimestamp();
			if (!sameRevision) {
				state = new Snapshot(state.getVariantsById(), newVariantDefinitions, state.getTimestamp() + 1);
			}
			// When the revisions match, the list is replaced only if it changed, and the timestamp
			// rises by one only when the new list is not empty; for example, [A,B] at 6 becomes
			// [A] at 7, but an empty result stays at 6.
			if (sameRevision || stopEarly != 0) {
				// Only replace the list if it actually changed
				if (!newVariantDefinitions.equals(state.getVariantList())) {
					long newTimestamp = state.getTimestamp();
					if (!newVariantDefinitions.isEmpty()) {
						newTimestamp += 1;
					}
					state = new Snapshot(state.getVariantsById(), newVariantDefinitions, newTimestamp);
				}
			}
		}
		// Reports the hash of the resulting state even when no variant was removed.
		dispatcher.flushAndRecord(getStateId());
	}

	/**
	 * An unknown variant id returns without bumping the revision; otherwise the entry is marked
	 * stopped in place, the revision is bumped and the event goes to the dispatcher with the id.
	 */
	protected synchronized void stopTest(long variantId) {
		ReflectionLog.traceArgument(strings[7], Long.valueOf(variantId));
		if (stopped)
			return;
		TestEntry entry = this.state.getVariantsById().get(variantId);
		ReflectionLog.traceValue(strings[8], entry);
		if (entry == null)
			return;

		entry.markStopped();
		bumpVersion();
		dispatcher.trackEvent(strings[9], getStateId(), new Object[]{Long.valueOf(variantId)});
	}

	/**
	 * Adds incr to the named counter of each variant in the by-id map, or only the first when the
	 * runtime flag is set, then bumps the revision once and reports; with no variants, only the
	 * bump and the report happen.
	 */
	protected synchronized void recordCounter(String name, double incr) {
		int stopEarly = RuntimeFlags.stopEarly;
		if (stopped)
			return;
		for (TestEntry entry : this.state.getVariantsById().values()) {
			SdkLog.debug(TAG, strings[18] + entry.info.getTitle() + strings[20]);
			entry.metrics.addToCounter(name, incr);
			if (stopEarly != 0) {
				break;
			}
		}
		bumpVersion();
		dispatcher.trackEvent(strings[19], getStateId(), new Object[]{name, Double.valueOf(incr)});
	}

	/**
	 * Records the value for each variant, or only the first when the runtime flag is set, then
	 * bumps the revision once and reports the event.
	 */
	protected synchronized void recordMetric(String name, double value) {
		int stopEarly = RuntimeFlags.stopEarly;
		if (stopped)
			return;
		for (TestEntry entry : this.state.getVariantsById().values()) {
			SdkLog.debug(TAG, strings[11] + entry.info.getTitle() + strings[12]);
			entry.metrics.recordValue(name, value);
			if (stopEarly != 0) {
				break;
			}
		}
		bumpVersion();
		dispatcher.trackEvent(strings[10], getStateId(), new Object[]{name, Double.valueOf(value)});
	}

	/** Bumps the state's revision number. */
	private synchronized void bumpVersion() {
		// Keeps both collections and only advances the timestamp, for example from 4 to 5.
		state = new Snapshot(state.getVariantsById(), state.getVariantList(), state.getTimestamp() + 1);
	}

	/**
	 * Update the test manager contents (VariantsById and VariantList).
	 * A null argument keeps the current value.  Off the owning thread the update
	 * is handed over as JSON.
	 */
	protected synchronized void update(Map<Long, TestEntry> newTestsById, List<TestEntry> newVariantDefinitions) {
		if (newTestsById == null) newTestsById = state.getVariantsById();
		if (newVariantDefinitions == null) newVariantDefinitions = state.getVariantList();

		// Off the session thread the values are wrapped in a snapshot at timestamp -1 and sent as
		// JSON, and this call returns without changing the state.
		if (!environment.getSessionRegistry().isCurrentThread()) {
			try {
				applyJson(JsonConverter.toMap(new Snapshot(newTestsById, newVariantDefinitions, -1).toJson()));
			} catch (JSONException ex) {
				SdkLog.info(TAG, strings[0]);
				environment.getErrorReporter().recordError(ErrorCode.JSON_FAILURE, ex);
			}
			return;
		}

		// On the session thread the state is replaced and its timestamp advanced by one, for
		// example from 7 to 8; lastVersion is left unchanged.
		long newTimestamp = state.getTimestamp() + 1;
		state = new Snapshot(newTestsById, newVariantDefinitions, newTimestamp);

		if (environment.getSessionRegistry().isCurrentThread()) {
			this.settingsStore.saveSoon();
		}
	}

	/**
	 * On the session thread it parses the map back into a snapshot and applies it through update;
	 * off that thread, or when parsing fails while the runtime flag is set, it posts the map to
	 * the store.
	 */
	private synchronized void applyJson(Map<Object, Object> json) {
		if (environment.getSessionRegistry().isCurrentThread()) {
			try {
				Snapshot newState = Snapshot.fromJson(JsonConverter.toJsonObject(json), environment);
				update(newState.getVariantsById(), newState.getVariantList());
				return;
			} catch (JSONException ex) {
				SdkLog.info(TAG, strings[16]);
				environment.getErrorReporter().recordError(ErrorCode.JSON_FAILURE, ex);
				if (RuntimeFlags.stopEarly == 0) {
					return;
				}
			}
		}
		store.post(strings[17], json);
	}

	/** Log tag */
	static private final String TAG = TestManager.class.getSimpleName();

	/** The saved test state. */
	static final class TestStateSetting implements SettingCallback<JSONObject>
	{
		private final TestManager manager;
		private final Environment environment;

		TestStateSetting(final TestManager manager, final Environment environment)
		{
			this.manager = manager;
			this.environment = environment;
		}

		@Override
		public String getKey()
		{
			return "testState";
		}

		/**
		 * A null value leaves the state alone, and a value that fails to parse is logged and
		 * reported without changing it; parsing happens outside the lock, and only the assignment
		 * is synchronized.
		 */
		@Override
		public void setValue(final JSONObject value)
		{
			if (value == null)
			{
				return;
			}
			try
			{
				final Snapshot loaded = Snapshot.fromJson(value, this.environment);
				synchronized (this.manager)
				{
					this.manager.state = loaded;
				}
			}
			catch (JSONException ex)
			{
				SdkLog.info(TAG, "unreadable test state");
				this.environment.getErrorReporter().recordError(ErrorCode.JSON_FAILURE, ex);
			}
		}

		/**
		 * Returns true only when both the by-id map and the list are empty; the loader for the
		 * older key checks this before it takes over a value.
		 */
		@Override
		public boolean isCleared()
		{
			synchronized (this.manager)
			{
				return this.manager.state.getVariantsById().isEmpty() && this.manager.state.getVariantList().isEmpty();
			}
		}

		@Override
		public Object getValue() throws JSONException
		{
			synchronized (this.manager)
			{
				return this.manager.state.toJson();
			}
		}
	}

	/** The test state saved under the older key: taken over when no current state was saved, then removed. */
	static final class TestStateLoader implements SettingCallback<JSONObject>
	{
		private final TestStateSetting current;

		/**
		 * Wraps its own TestStateSetting on the same manager, so values taken over are parsed and
		 * locked the same way.
		 */
		TestStateLoader(final TestManager manager, final Environment environment)
		{
			this.current = new TestStateSetting(manager, environment);
		}

		@Override
		public String getKey()
		{
			return "tests";
		}

		@Override
		public void setValue(final JSONObject value)
		{
			if (this.current.isCleared())
			{
				this.current.setValue(value);
			}
		}

		/**
		 * Always reports cleared and supplies null as its value; this setting only reads.
		 */
		@Override
		public boolean isCleared()
		{
			return true;
		}

		@Override
		public Object getValue()
		{
			return null;
		}
	}

	/** The last state version the server confirmed. */
	static final class LastVersionSetting implements SettingCallback<Long>
	{
		private final TestManager manager;

		LastVersionSetting(final TestManager manager)
		{
			this.manager = manager;
		}

		@Override
		public String getKey()
		{
			return "lastVersion";
		}

		/**
		 * A null value maps to -1, the same value a new manager starts with, and applySnapshot
		 * then accepts any timestamp of zero or more.
		 */
		@Override
		public void setValue(final Long value)
		{
			synchronized (this.manager)
			{
				this.manager.lastVersion = value == null ? -1 : value;
			}
		}

		/**
		 * Cleared means no version has been applied yet, that is, lastVersion is negative.
		 */
		@Override
		public boolean isCleared()
		{
			return this.manager.getLastVersion() < 0;
		}

		@Override
		public Object getValue()
		{
			return this.manager.getLastVersion();
		}
	}
}
