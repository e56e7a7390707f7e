/*
 * Coordinates experiment enrollment, attribute state and event tracking for one app key and user
 * by sitting between an EnrollmentRegistry and several stores. The constructor wires the stores
 * together, builds the registry with three preprocessors, restores forced experiment ids from the
 * persisted session and runs a first refresh. A refresh writes attributes into the AttributeStore,
 * takes a counter snapshot and asks the registry to process; the registry answers through
 * RefreshCallback, which calls finishRun and then a follow-up task, and through RegistryListener,
 * which calls applyResults. Tracking calls update counters and the event log under the instance
 * lock and then nudge the uploader; sendPendingEvents gathers data under the lock and uploads
 * outside it. After shutdown sets the volatile destroyed flag, most public methods return early.
 */
package com.apptimize;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExperimentManager {
    /**
     * Log tag shared by every SdkLog call in this class and its nested classes, which reach it as
     * a static member.
     */
    static final String TAG = ExperimentManager.class.getSimpleName();

    // Encoded strings, decoded once when the class is loaded
    private static final String[] strings = new String[64];

    static {
        // Has the same 64 slots as strings, so the loop below fills every entry of strings exactly
        // once.
        final String[] encoded = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // Runs once, when the class is initialised, before any constructor or static method can
        // read strings.
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    /**
     * Reverses a position-keyed XOR: each char is XORed with one of five keys chosen by its index
     * mod 5, so the key cycle repeats every five chars (index 7 gives 7 % 5 = 2 and key 96). XOR
     * undoes itself, so applying the same pass twice gives back the input. The result is interned,
     * so equal decoded values share one String instance.
     */
    private static String decode(final String encoded) {
        // toCharArray returns a fresh copy, so changing chars leaves the encoded input untouched.
        final char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            final int key;
            // The default branch covers remainder 4, the only value left after cases 0 to 3.
            switch (position % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 111;
                    break;
            }
            // The XOR of two 16-bit chars always fits in a char, so the cast loses no bits.
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Replaced in the constructor by the persisted forced ids or by an empty set. Add, remove and
     * clear change it, and updateForcedIds writes it back to the session. Every process, save and
     * record call to the registry receives it.
     */
    private Set<Long> forcedExperimentIds;
    /**
     * Ids already handled by enrollExperiment or markExperimentEnrolled since the last applied
     * decision. applyResults clears it, so each id is stopped, logged and given participation
     * attributes at most once per decision.
     */
    private final Set<Long> processedExperimentIds;
    private Environment environment;
    private final StateStore stateHolder;
    @NonNull
    final EventManager eventLog;
    private final SdkInfo sdkInfo;

    private final String appKey;
    private String userId;

    /**
     * Package-visible. Registered with this manager in the constructor, told of changes after each
     * mutation, and used directly by sendPendingEvents.
     */
    final Uploader uploader;
    private final AttributeSource attributeSource;
    private final FlagSet flagStore;
    private final TestManager counterStore;
    private final AttributeStore attributeStore;
    private final SegmentStore segmentStore;
    private final ResultRecorder resultRecorder;
    private final EnrollmentRegistry experimentRegistry;

    /**
     * reportToSdk returns immediately unless this is true and both reflective methods were
     * resolved.
     */
    private final boolean reflectionEnabled;
    /**
     * Set by initReflection only when the named class and method are found. trackMethod and
     * enrolledMethod are invoked with a null receiver, so they must be static.
     */
    private Method trackMethod = null;
    private Method enrolledMethod = null;
    /**
     * Stays null if building the registrar throws NoSuchMethodException. adjustPendingCount posts
     * through it when it runs off the session registry's thread.
     */
    private Store statsReporter;
    private Apptimize.OnExperimentRunListener runListener;
    /**
     * Volatile because nested callbacks and the unsynchronised public methods read it without
     * holding the instance lock. shutdown sets it to true and nothing sets it back.
     */
    volatile boolean destroyed = false;

    // Executor for queued enrollments and run-listener notifications.
    private final TaskExecutor taskQueue;

    /**
     * Taken from the environment first in the constructor. updateSessionAttributes uses it to
     * build fresh session attributes.
     */
    private final TaskFactory taskFactory;

    final boolean debugMode;
    /**
     * Count of in-flight items. It changes only on the session registry's thread, and reaching
     * zero triggers a registry sync.
     */
    private int pendingCount = 0;

    /**
     * The constructor replaces this list with a fresh copy that holds only the listeners passed
     * in. Being copy-on-write, it can be changed while notifyProcessed iterates over it.
     */
    @NonNull
    List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();
    /**
     * Callbacks whose onComplete runs after each completed refresh, through notifyProcessed.
     */
    @NonNull
    List<Callback> listeners = new CopyOnWriteArrayList<>();

    /**
     * Told of enrollments and tracked events. Copy-on-write, so observers can be added while a
     * notification loop runs.
     */
    @NonNull
    private List<RunObserver> runObservers = new CopyOnWriteArrayList<>();

    private final Context context;

    /**
     * Feeds the PlatformProvider preprocessor and supplies platform data to each EvaluationContext
     * built by buildContext.
     */
    private PlatformInfo platformInfo;

    /**
     * Set up the experiment manager and run the first refresh with the given attributes and flags.
     */
    public ExperimentManager(@NonNull final StateStore stateHolder, @NonNull final EventManager eventLog,
                             @NonNull final AttributeSource attributeSource, @NonNull final TestManager counterStore,
                             @NonNull final AttributeStore attributeStore, @NonNull final FlagSet flagStore,
                             @NonNull final SegmentStore segmentStore, @NonNull final ResultRecorder resultRecorder,
                             @Nullable final Apptimize.OnExperimentRunListener runListener,
                             @Nullable final List<Apptimize.OnExperimentsProcessedListener> processedListeners,
                             @NonNull final SdkInfo sdkInfo, @NonNull String packageName,
                             @NonNull String appKey,
                             @Nullable String userId,
                             @Nullable Map<String, Object> intendedAttributeInfo,
                             @Nullable final Map<String, Object> flags,
                             @NonNull InitialState baseEnrolledExperimentIds,
                             @NonNull InitialState baseExperimentDefinitions,
                             @NonNull final Preprocessor experimentSource,
                             @NonNull final Uploader uploader,
                             @NonNull final Context context,
                             @NonNull final Environment environment,
                             @NonNull final PlatformInfo platformInfo,
                             final boolean debug,
                             final boolean reflectionEnabled
    ) {
        // Read before anything else so that later setup and session updates can use the
        // environment's task factory.
        this.taskFactory = environment.getTaskFactory();
        // Save outside state.

        this.stateHolder = stateHolder;
        // Every store is kept as given, and none is copied. The manager and the registry work on
        // the same instances.
        this.eventLog = eventLog;
        this.attributeSource = attributeSource;
        this.counterStore = counterStore;
        this.attributeStore = attributeStore;
        this.flagStore = flagStore;
        this.segmentStore = segmentStore;
        this.resultRecorder = resultRecorder;
        this.sdkInfo = sdkInfo;
        this.appKey = appKey;
        this.userId = userId;
        this.uploader = uploader;
        this.context = context;
        this.environment = environment;
        // A fresh list rather than the caller's, so later add and remove calls never change the
        // caller's list. A null argument leaves it empty.
        this.processedListeners = new CopyOnWriteArrayList<>();
        this.runListener = runListener;
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }
        this.debugMode = debug;

        this.platformInfo = platformInfo;

        this.reflectionEnabled = reflectionEnabled;

        // Queued enrollments and run-listener calls run on this executor, which is backed by the
        // shared ThreadPools.executor.
        this.taskQueue = new TaskExecutor(ThreadPools.executor);
        // Starts empty. It is filled by enrollment calls and cleared on each applyResults.
        this.processedExperimentIds = new HashSet<>();

        // Resolves the reflective tracking methods before the first refresh, so enrollments
        // reported during that refresh can already use them.
        this.initReflection();

        try {
            // Registers a handler under the key strings[20] with the session registry. If the
            // reflective lookup throws NoSuchMethodException, it is logged below and statsReporter
            // stays null.
            statsReporter = new StoreRegistrar(this)
                    .register(strings[20], ExperimentManager.class.getDeclaredMethod("", Integer.class))
                    .build(environment.getSessionRegistry());
        } catch (final NoSuchMethodException e) {
            SdkLog.debug(TAG, strings[19], e);
        }

        // Register segment info handlers
        segmentStore.addChangeHandler(new SegmentChangeHandler(this));

        // Build the experiment registry with its preprocessors
        List preprocessors = new ArrayList<>();
        // Preprocessors go to the registry in this order: platform data, then segment-derived
        // experiments, then the supplied experiment source.
        preprocessors.add(new PlatformProvider(platformInfo));
        preprocessors.add(segmentStore.getExperimentProvider());
        preprocessors.add(experimentSource);
        // The registry keeps the base enrolled ids and definitions, the shared stores and the
        // current segments. It also gets this manager, so it can call back into saveEnrollment and
        // the other methods.
        experimentRegistry = new EnrollmentRegistry(stateHolder, baseEnrolledExperimentIds, baseExperimentDefinitions,
                preprocessors, this, platformInfo, flagStore, appKey, userId, packageName,
                environment, segmentStore.getSegments());

        // Lets the uploader call back into this manager, for example through sendPendingEvents.
        uploader.register(this);

        // Each registry decision goes through RegistryListener to applyResults, unless the manager
        // is destroyed by then.
        experimentRegistry.setListener(new RegistryListener(this));

        // Holds the persisted session, which carries the forced experiment ids from earlier runs.
        // When it is null, no earlier state exists.
        final PersistedConfigInfo sessionData = stateHolder.getSession();

        if (sessionData != null) {
            // Forced experiments survive a restart because they are read back from the persisted
            // session here.
            forcedExperimentIds = sessionData.getForcedIds();
            SdkLog.info(TAG, strings[21] + forcedExperimentIds.toString());
            if (RuntimeFlags.SPLITBUILD != 0) {
                SdkLog.enabled = !SdkLog.enabled;
                forcedExperimentIds = new HashSet<>();
            }
        } else {
            // With no persisted session, forcing starts empty. updateForcedIds will then log an
            // error instead of saving.
            forcedExperimentIds = new HashSet<>();
        }

        // Run the initial refresh.
        refresh(intendedAttributeInfo, flags);

        // SDK diagnostics recorded so far, and from now on, go to the event log.
        environment.getErrorReporter().attachListener(this);
    }

    /**
     * Refresh the current state
     *
     * @param newAttributeMap Map of extra attributes to store
     * @param flags           Any flag override to supply
     */
    synchronized private void refresh(@Nullable final Map<String, Object> newAttributeMap,
                                      @Nullable final Map<String, Object> flags) {
        // Uses RefreshTask as the follow-up, so processed listeners and callbacks are told once
        // the refresh completes.
        refreshWithCallback(newAttributeMap, flags, new RefreshTask(this));
    }

    /*
     * Refresh, handing the given task on to the completion callback.
     */
    private synchronized void refreshWithCallback(@Nullable final Map<String, Object> newAttributeMap,
                                                  @Nullable final Map<String, Object> flags,
                                                  @Nullable final Runnable task) {
        // setAttributes reports whether the stored values changed. The user map is written first.
        final boolean userChanged = attributeStore.setAttributes(ValueKey.USER, newAttributeMap);
        // The FLAGS write is on the left of ||, so it runs even when the user attributes changed.
        // Update is true if either write changed anything.
        final boolean update = attributeStore.setAttributes(ValueKey.FLAGS, flags) || userChanged;

        // Captured before processing and carried through RefreshCallback, so finishRun compares
        // this snapshot and not a later one.
        final Snapshot configSnapshot = counterStore.getState();

        // The context is rebuilt from the attributes just written, so the registry sees them. The
        // completion goes to RefreshCallback.
        experimentRegistry.process(configSnapshot, forcedExperimentIds, buildContext(),
                new RefreshCallback(this, update, configSnapshot, task));
    }

    /**
     * Called from RefreshCallback.onComplete when the manager is not destroyed. It pushes the
     * registry state into the result recorder, logs enabled experiments if attributes changed, and
     * asks for an upload if needed.
     */
    synchronized private void finishRun(final boolean stateUpdated,
            final Snapshot configSnapshot) {
        SdkLog.verbose(TAG, strings[31]);

        // When no state exists yet, the recorder is left unchanged.
        final ExperimentState state = getExperimentState();
        if (state != null) {
            resultRecorder.applyState(state);
        }

        // Only a refresh that changed user attributes or flags logs the enabled set again.
        if (stateUpdated) {
            List<EventRecord> enabledEvents = new LinkedList<>();
            for (final Long experimentId : getEnrolledIds()) {
                // Ids with no event in the current config are skipped, because toEventRecord would
                // dereference a null event.
                if (getExperimentById(experimentId) != null) {
                    enabledEvents.add(toEventRecord(experimentId));
                }
                if (RuntimeFlags.SPLITBUILD != 0) {
                    break;
                }
            }
            eventLog.logEnabled(getEnrolledIds(), enabledEvents);
        }

        // Uploads when the snapshot is newer than the last version sent, for example timestamp 5
        // against last version 4, or when the event log still holds pending events.
        if (configSnapshot.getTimestamp() > counterStore.getLastVersion() || eventLog.hasPending()) {
            uploader.requestUpload();
        }
    }

    /**
     * Save the given enrollment state as a new enrollment
     */
    synchronized void saveEnrollment(@NonNull final ExperimentConfig expConfig, @NonNull String userId,
                                        @NonNull final String experimentConfigHash, boolean update) {
        // After shutdown, queued enrollments that run late do nothing.
        if (destroyed) {
            return;
        }

        // Passes fresh counter state, the current forced ids and a newly built context along with
        // the caller's values.
        experimentRegistry.saveEnrollment(expConfig, userId, experimentConfigHash, update,
                counterStore.getState(), forcedExperimentIds, buildContext());
    }

    /**
     * Queue saving the given enrollment on the task executor.
     */
    void queueEnrollment(@NonNull final ExperimentConfig expConfig, @NonNull final String userId,
                                         @NonNull final String experimentConfigHash, final boolean allowRefresh) {
        // Defers saveEnrollment to taskQueue so the caller does not wait for the instance lock.
        // EnrollmentTask takes the lock when it runs.
        taskQueue.execute(new EnrollmentTask(this, expConfig, userId, experimentConfigHash, allowRefresh));
    }

    /**
     * Synchronous counterpart of queueEnrollment. It records the enrollment with the registry
     * using current counters, forced ids and context, and does nothing after shutdown.
     */
    synchronized public void recordEnrollment(@NonNull final ExperimentConfig expConfig, @NonNull String userId, @NonNull String configHash) {
        if (destroyed) {
            return;
        }

        experimentRegistry.recordEnrollment(expConfig, userId, configHash, counterStore.getState(), forcedExperimentIds, buildContext());
    }

    /**
     * Hands a new config straight to the registry under the instance lock, and is ignored after
     * shutdown.
     */
    synchronized public void applyExperiments(@NonNull final ExperimentConfig expConfig) {
        if (destroyed) {
            return;
        }

        experimentRegistry.applyConfig(expConfig);
    }

    /**
     * Asks the registry to drop its experiments, and is ignored after shutdown.
     */
    synchronized public void clearExperiments() {
        if (destroyed) {
            return;
        }

        experimentRegistry.clearExperiments();
    }

    /**
     * Applies one registry decision. It resets per-decision processing, logs the session with the
     * enabled experiments, updates the recorder and counters, refreshes device attributes, then
     * schedules upload and sync.
     */
    synchronized private void applyResults(final boolean force, @NonNull final Snapshot configSnapshot) {
        // Cleared so enrollExperiment and markExperimentEnrolled handle every id again under the
        // new decision.
        processedExperimentIds.clear();

        List<EventRecord> enabledEvents = new LinkedList<>();
        // Only enrolled ids that have an event in the current config produce an EventRecord. The
        // rest would make toEventRecord throw.
        for (final Long experimentId : getEnrolledIds()) {
            if (getExperimentById(experimentId) != null) {
                enabledEvents.add(toEventRecord(experimentId));
            }
            if (RuntimeFlags.SPLITBUILD != 0) {
                break;
            }
        }

        // A forced decision logs the session under id -1 instead of the current session number.
        if (force) {
            eventLog.logSession(-1, getEnrolledIds(), enabledEvents);
        }
        if (!force || RuntimeFlags.SPLITBUILD != 0) {
            // A non-forced decision logs under the current persisted session's number.
            final int currentSessionId = getCurrentSession().getSource().getSessionNumber();
            eventLog.logSession(currentSessionId, getEnrolledIds(), enabledEvents);
        }

        resultRecorder.applyState(getExperimentState());

        // Counters are brought in line with the variants of the decided snapshot.
        counterStore.update(configSnapshot.getVariantsById(), configSnapshot.getVariantList());

        Map<String, Object> deviceAttributes;
        // A RuntimeException from sdkInfo is logged and replaced by an empty map, so the rest of
        // applyResults still runs.
        try {
            deviceAttributes = sdkInfo.getAttributes();
        } catch(RuntimeException e) {
            SdkLog.info(TAG, strings[11], e);
            deviceAttributes = new HashMap<>();
        }
        // Logs the enabled experiments a second time only when the device attributes actually
        // changed.
        if (attributeStore.setAttributes(ValueKey.DEVICE, deviceAttributes)) {
            eventLog.logEnabled(getEnrolledIds(), enabledEvents);
        }

        // The uploader is notified first, then an upload and a registry sync are queued on the
        // shared pool. Neither runs inside this locked call.
        uploader.notifyChanged();
        scheduleUpload();
        scheduleSync();
    }

    /**
     * UploadTask calls sendPendingEvents on a pool thread. That method holds the lock only while
     * gathering data, not during the network call.
     */
    synchronized final void scheduleUpload() {
        ThreadPools.threadPoolExecutor.submit(new UploadTask(this));
    }

    /**
     * SyncTask takes the manager's lock and skips the sync once the manager is destroyed.
     */
    synchronized final void scheduleSync() {
        ThreadPools.threadPoolExecutor.submit(new SyncTask(this));
    }

    /**
     * Gathers a context from current attributes, settings, flags, features, segments and platform
     * data. The session number is 0 when no persisted config exists yet.
     */
    synchronized final EvaluationContext buildContext() {
        int sessionId = 0;
        if (getCurrentSession() != null) {
            sessionId = getCurrentSession().getSource().getSessionNumber();
        }
        return new EvaluationContext(sdkInfo, getAttributeMap(), getSettings(), getFlags(),
                getFeatureList(), getSegments(), this.platformInfo.getPlatformData(), sessionId);
    }

    /**
     * Force the given experiment and refresh the state.
     *
     * @param experimentId
     */
    synchronized public void addForcedExperiment(final Long experimentId) {
        if (destroyed) {
            return;
        }

        // Adding an id that is already in the set leaves it unchanged, but the refresh and the
        // save below still run.
        forcedExperimentIds.add(experimentId);

        // Empty maps mean the refresh writes no new attribute values. It re-runs processing with
        // the changed forced set.
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());

        // Persisted after the refresh. If no session exists, the in-memory change still applies
        // but is not saved.
        updateForcedIds();
    }

    synchronized public void removeForcedExperiment(final Long experimentId) {
        if (destroyed) {
            return;
        }

        // Removing an id that is not present is harmless, and it still refreshes and saves.
        forcedExperimentIds.remove(experimentId);
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());

        updateForcedIds();
    }

    synchronized public void clearForcedExperiments() {
        if (destroyed) {
            return;
        }

        // Empties the forced set, refreshes with no attribute changes and saves the empty set.
        forcedExperimentIds.clear();
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());

        updateForcedIds();
    }

    /**
     * Copy-on-write list, so adding during a notifyProcessed loop does not disturb that loop.
     */
    synchronized public void addListener(@NonNull final Callback listener) {
        listeners.add(listener);
    }

    /**
     * The new observer hears enrollments and tracked events from then on.
     */
    synchronized public void addRunObserver(@NonNull final RunObserver observer) {
        runObservers.add(observer);
    }

    /**
     * Writes the current forced set into the persisted session through withForcedIds. It does
     * nothing after shutdown, and without a session it only logs an error.
     */
    synchronized public void updateForcedIds() {
        if (destroyed) {
            return;
        }

        final PersistedConfigInfo sessionData = stateHolder.getSession();

        if (sessionData == null) {
            SdkLog.error(TAG, strings[58]);
            return;
        }
        stateHolder.setSession(sessionData.withForcedIds(forcedExperimentIds));
    }

    /**
     * Called on each activity launch by LifecycleHandler. It stores fresh session attributes from
     * the task factory into the persisted session, or logs an error if none exists.
     */
    synchronized public void updateSessionAttributes() {
        if (destroyed) {
            return;
        }

        final PersistedConfigInfo sessionData = stateHolder.getSession();

        if (sessionData == null) {
            SdkLog.error(TAG, strings[30]);
            return;
        }
        stateHolder.setSession(sessionData.withSessionAttributes(taskFactory.createSessionAttributes()));
    }

    /**
     * Returns null when no session has been persisted.
     */
    @Nullable
    synchronized public Long getCurrentSessionId() {
        final PersistedConfigInfo sessionData = stateHolder.getSession();

        return sessionData != null ? sessionData.getSessionId() : null;
    }

    /**
     * Modify the number of items that are currently in flight.
     *
     * @param increment Amount to add or subtract
     */
    private void adjustPendingCount(@NonNull final Integer increment) {
        // An increment may be negative. For example +1, +1, -1, -1 brings the count back to zero
        // and triggers a sync.
        SdkLog.verbose(TAG, strings[56] + increment);

        // Off the session registry's thread, the change is posted through statsReporter to be
        // applied there. The method then returns here whenever RuntimeFlags.SPLITBUILD is zero.
        if (!environment.getSessionRegistry().isCurrentThread()) {
            statsReporter.post(strings[54], increment);

            if (RuntimeFlags.SPLITBUILD == 0) {
                return;
            }
        }

        // Plain int updated without a lock. Posting from other threads keeps the updates on one
        // thread.
        pendingCount += increment;

        SdkLog.verbose(TAG, strings[55] + pendingCount);

        // If the pending count just hit zero then sync again.
        if (pendingCount == 0) {
            // Reaching zero means no items remain in flight, so the registry is synced under the
            // instance lock.
            synchronized (ExperimentManager.this) {
                experimentRegistry.sync();
            }
        }
    }

    /**
     * Hand the given observer the handler of lifecycle changes (launch, background, return to the foreground).
     *
     * @param observer Observer to be alerted.
     */
    public void subscribe(@NonNull final ForegroundObservable observer) {
        // LifecycleHandler turns launches into session attribute updates, going to the background
        // into uploads, and returning to the foreground into syncs.
        observer.addListener(new LifecycleHandler(this));
    }

    /**
     * Not synchronised. It defers to the event log, and does nothing after shutdown.
     */
    public void removeEvents(@NonNull final List<Key> events) {
        if (destroyed) {
            return;
        }

        eventLog.removeEvents(events);
    }

    /**
     * Not synchronised. It defers to the event log, and does nothing after shutdown.
     */
    public void addEvents(@NonNull final List<Key> events) {
        if (destroyed) {
            return;
        }

        eventLog.addEvents(events);
    }

    /**
     * Clients call this method to get experiment details for 1 experiment.
     *
     * @param name The name of the experiment to look up
     * @return the experiment information
     */
    @Nullable
    public ExperimentValue getExperiment(@NonNull final String name) {
        // Returns null after shutdown.
        if (destroyed) {
            return null;
        }

        // Captured inside the lock so observers can be told in the finally block after the lock is
        // released.
        Long enrolledExperiment = null;
        try {
            synchronized (ExperimentManager.this) {
                final ExperimentState expState = getExperimentState();

                if (expState != null) {
                    // Mapping from name to id. The id is recorded even if the name later resolves
                    // only to a control.
                    enrolledExperiment = expState.getIds().get(name);

                    // An enrolled variant takes priority over a control entry with the same name.
                    final ExperimentValue testInfo = expState.getEnrolled().get(name);
                    if (testInfo != null) {
                        return testInfo;
                    }

                    // Falls back to the control entry. Its log message depends on whether it is a
                    // TestMethodInfo.
                    final ExperimentValue controlInfo = expState.getControls().get(name);
                    if (controlInfo != null) {
                        if (controlInfo instanceof TestMethodInfo) {
                            SdkLog.info(TAG, strings[63] + ConfigItem.reorderName(name) + strings[60]);
                        }
                        if (!(controlInfo instanceof TestMethodInfo) || RuntimeFlags.SPLITBUILD != 0) {
                            SdkLog.info(TAG, strings[62] + ConfigItem.reorderName(name) + strings[61]);
                        }
                    }
                    // Returns the control entry, or null when the name is in neither map.
                    return controlInfo;
                }

                return null;
            }
        } finally {
            // Observers hear of the enrollment whenever the name had an id, even when a control or
            // null was returned.
            if (enrolledExperiment != null) {
                notifyObserversEnrolled(enrolledExperiment);
            }
        }
    }

    /**
     * Called in getExperiment's finally block outside the lock, and at the end of
     * enrollExperiment. Observers run on the caller's thread.
     */
    private void notifyObserversEnrolled(long experimentId) {
        for (final RunObserver runObserver : runObservers) {
            runObserver.onEnrolled(experimentId);
            if (RuntimeFlags.SPLITBUILD != 0) {
                break;
            }
        }
    }

    /**
     * Runs on the caller's thread. Some callers invoke it before taking the lock and others inside
     * it.
     */
    private void notifyObserversTracked(@NonNull String eventName, final @NonNull EventType eventType,
                                        @Nullable Map<String, Object> metaData) {
        for (final RunObserver runObserver : runObservers) {
            runObserver.onTracked(eventName, eventType, metaData);
            if (RuntimeFlags.SPLITBUILD != 0) {
                break;
            }
        }
    }

    /**
     * Find the appropriate experiment in this run, report it to the SDK on first enrollment, and notify the run listener.
     *
     * @param experimentId experimentId
     *
     */
    synchronized private void notifyExperimentRun(@Nullable final Long experimentId, boolean firstEnrollment) {
        // No state means nothing to report.
        final ExperimentState expState = getExperimentState();
        if (expState == null) {
            return;
        }
        final ImageRequest sourceData = expState.getConfigInfo().getSource();

        // Only an ExperimentConfig source can be searched for events, so any other source ends the
        // notification.
        if (!(sourceData instanceof ExperimentConfig)) {
            return;
        }

        final ExperimentConfig config = (ExperimentConfig) sourceData;
        final Event event = config.findEvent(experimentId);

        // Only the first enrollment of an experiment is reported to the reflected SDK.
        if (firstEnrollment) {
            reportToSdk(event);
        }

        // Apptimize.OnExperimentRunListener notification
        if ((runListener == null) || (null == event)) {
            // Skipped when no listener is set or the id has no matching event.
            return;
        }

        // The listener runs later on taskQueue rather than inside this locked method.
        taskQueue.execute(new RunListenerTask(this, event, firstEnrollment));
    }

    /**
     * Reads runListener under the lock, then calls it outside the lock, so the listener can call
     * back into the manager. A listener set after the task was queued is the one that gets called.
     */
    private void invokeRunListener(@NonNull final Event event, boolean firstEnrollment) {
        Apptimize.OnExperimentRunListener listenerCopy;
        synchronized (ExperimentManager.this) {
            listenerCopy = runListener;
        }

        if (listenerCopy != null) {
            listenerCopy.onExperimentRun(event.getTitle(), event.getVariantName(), firstEnrollment);
        }
    }

    /**
     * Method to mark the given experiment as enrolled.
     *
     * @param recipeName experiment name
     */
    synchronized public void markExperimentEnrolled(@NonNull final String recipeName) {
        // Ignored after shutdown.
        if (destroyed) {
            return;
        }

        final ExperimentState expState = getExperimentState();
        if (expState == null) {
            return;
        }

        // Ids are looked up by recipe name in the current state. An unknown name or an id with no
        // event ends the call.
        final Long experimentId = expState.getIds().get(recipeName);
        if (experimentId == null || getExperimentById(experimentId) == null) {
            return;
        }

        // A name that maps only to a control is not marked enrolled.
        if (!expState.getEnrolled().containsKey(recipeName)) {
            return;
        }

        // markEnrolled reports whether this is the first enrollment, and that flag decides whether
        // reportToSdk runs.
        final boolean firstEnrollment = resultRecorder.markEnrolled(experimentId, getExperimentById(experimentId).getPhase());
        notifyExperimentRun(experimentId, firstEnrollment);

        // Set.add returns false for an id already processed since the last applyResults, so the
        // counter stop, event record and participation attributes run once per decision.
        if (processedExperimentIds.add(experimentId)) {
            counterStore.stopTest(experimentId);
            eventLog.addRecord(toEventRecord(experimentId));

            recordEnrollmentEvent(experimentId);

            uploader.notifyChanged();
        }
    }

    /**
     * Looks up an event by id in the persisted config. It returns null when there is no config,
     * the source is not an ExperimentConfig, or the id is unknown.
     */
    @Nullable
    private Event getExperimentById(long experimentId) {
        final PersistedConfigInfo persistedConfigInfo = experimentRegistry.getPersistedConfig();

        if (persistedConfigInfo == null) {
            return null;
        }

        final ImageRequest sourceData = persistedConfigInfo.getSource();

        if (!(sourceData instanceof ExperimentConfig)) {
            return null;
        }

        ExperimentConfig config = (ExperimentConfig) sourceData;
        return config.findEvent(experimentId);
    }

    /**
     * Assumes the event exists. Every caller checks getExperimentById before calling it.
     */
    private EventRecord toEventRecord(long experimentId) {
        Event experiment = getExperimentById(experimentId);
        return new EventRecord(experiment.getId(), experiment.getCycle(), experiment.getPhase());
    }

    /**
     * Records participation for an enrolled experiment unless its phase is -1. Keys are id and
     * variant id each followed by the cycle.
     */
    private void recordEnrollmentEvent(long experimentId) {
        Event experiment = getExperimentById(experimentId);
        if (experiment.getPhase() != -1) {
            // Plain concatenation with no separator. For example id 12 and cycle 3 give the key
            // "123", and variant 45 with cycle 3 gives "453".
            final String experimentKey = "" + experimentId + experiment.getCycle();
            final String variantKey = "" + experiment.getVariantId() + experiment.getCycle();

            // Set the attributes unless both the experimentKey and the variantKey already have a value
            if ((attributeStore.getAttribute(ValueKey.PARTICIPATION, experimentKey) != null) &&
                    (attributeStore.getAttribute(ValueKey.PARTICIPATION, variantKey) != null)) {
                SdkLog.debug(TAG, strings[24]);
            } else {
                SdkLog.debug(TAG, strings[25] + experimentKey +
                        strings[23] + variantKey +
                        strings[22] + String.valueOf(experiment.getPhase()));
                // These writes go through applyAttributes, which returns before refreshing for
                // PARTICIPATION, so recording participation causes no refresh.
                setAttributeOfType(ValueKey.PARTICIPATION, experimentKey, experiment.getPhase());
                setAttributeOfType(ValueKey.PARTICIPATION, variantKey, experiment.getPhase());
                if (RuntimeFlags.SPLITBUILD != 0) {
                    SdkLog.debug(TAG, strings[24]);
                }
            }
        }
    }

    /**
     * Handles an enrollment reported by id. The first report for an id in the current decision
     * stops its counter, logs the record, marks enrollment and records participation. Later
     * reports only re-notify the run listener with firstEnrollment false.
     */
    public void enrollExperiment(long experimentId) {
        if (destroyed) {
            // After shutdown the call is only logged.
            ReflectionLog.log(strings[35] + experimentId);
            return;
        }

        ReflectionLog.log(strings[33] + experimentId);

        synchronized (ExperimentManager.this) {
            // A repeat id is not processed again. If it is still enrolled, the run listener hears
            // of it again, marked as not first.
            if (processedExperimentIds.add(experimentId) == false) {
                ReflectionLog.logValue(strings[32], experimentId);
                if (getEnrolledIds().contains(experimentId)) {
                    ReflectionLog.logValue(strings[36], experimentId);
                    notifyExperimentRun(experimentId, false);
                }
                return;
            }
        }

        try {
            synchronized (ExperimentManager.this) {
                // The counter stop happens for every first report, even when the id is not
                // currently enrolled.
                this.counterStore.stopTest(experimentId);

                // The remaining steps need the id to be enrolled and present in the config,
                // because toEventRecord and event.getPhase would fail on a missing event.
                if (getEnrolledIds().contains(experimentId) && getExperimentById(experimentId) != null) {
                    ReflectionLog.logValue(strings[34], experimentId);

                    this.eventLog.addRecord(toEventRecord(experimentId));

                    final Event event = getExperimentById(experimentId);
                    final boolean isFirstEnrollment = this.resultRecorder.markEnrolled(experimentId, event.getPhase());
                    notifyExperimentRun(experimentId, isFirstEnrollment);

                    recordEnrollmentEvent(experimentId);
                }

                uploader.notifyChanged();
            }
        } finally {
            // Observers are told in finally, so they hear of the id even when it was not enrolled
            // or a step threw. A repeat id returned earlier and skips this.
            notifyObserversEnrolled(experimentId);
        }
    }

    /**
     * Adds value to the named counter and tracks a CUSTOM event whose metadata carries the value.
     * Ignored after shutdown.
     */
    public void trackValue(String eventName, final double value) {
        if (destroyed) {
            return;
        }
        synchronized (ExperimentManager.this) {
            counterStore.recordCounter(eventName, value);
            Map<String,Object> metaData = new HashMap<>();
            metaData.put(strings[53], value);
            eventLog.track(eventName, EventType.CUSTOM, metaData);
            notifyObserversTracked(eventName, EventType.CUSTOM, metaData);
            uploader.notifyChanged();
        }
    }

    /**
     * Counts one occurrence and tracks a CUSTOM event with empty metadata. Observers are notified
     * while the lock is held.
     */
    public void trackEvent(String eventName) {
        if (destroyed) {
            return;
        }
        synchronized (ExperimentManager.this) {
            counterStore.recordCounter(eventName, 1.0);
            Map<String, Object> metaData = new HashMap<>();
            eventLog.track(eventName, EventType.CUSTOM, metaData);
            notifyObserversTracked(eventName, EventType.CUSTOM, metaData);
            uploader.notifyChanged();
        }
    }

    /**
     * Tracks an event of any type. Observers hear of it first, outside the lock. Then every type
     * except SYSTEM and INTERNAL adds one to a counter named by the type's prefix plus a name
     * built from the metadata.
     */
    public void trackEventWithType(@NonNull String eventName,
                                          @NonNull EventType eventType,
                                          @Nullable  Map<String,Object> metaData) {
        if (destroyed) {
            return;
        }

        // Checked at runtime even though the parameter is annotated NonNull, so a null name fails
        // before anything is notified or recorded.
        if (eventName == null) {
            throw new NullPointerException(strings[57]);
        }

        notifyObserversTracked(eventName, eventType, metaData);

        synchronized (ExperimentManager.this) {
            if ((eventType != EventType.SYSTEM) && (eventType != EventType.INTERNAL) ) {
                // For VIEW and INTERACTION the counter name comes from buildEventName, and for
                // other counted types the given name is used.
                final String trackedEventName = eventType.getV3Prefix() + buildEventName(eventName, eventType, metaData);
                counterStore.recordCounter(trackedEventName, 1.0D);
            }
            eventLog.track(eventName, eventType, metaData);
            uploader.notifyChanged();
        }
    }

    /**
     * Returns the given name for types other than VIEW and INTERACTION. For those two it builds a
     * name from up to three metadata pieces joined by separators from strings. A piece is added
     * only when its key is present, so the result can be empty.
     */
    static private String buildEventName(@NonNull String defaultEventName,
                                         @NonNull EventType eventType,
                                         @Nullable Map<String, Object> metaData) {
        if (eventType != EventType.VIEW && eventType != EventType.INTERACTION) {
            return defaultEventName;
        }

        // Starts empty, and each separator is added only once something precedes it.
        String newEventName = "";
        if (metaData == null) {
            // Null metadata is treated as an empty map, so the lookups below cannot throw.
            metaData = Collections.emptyMap();
        }

        if (metaData.containsKey(strings[37])) {
            newEventName += metaData.get(strings[49]);
        }

        // The second piece comes from one of two alternatives. The first applies when a type key
        // matches strings[44], and the other is tried only if the first did not apply.
        boolean tryAlternate = true;
        if (strings[44].equals(metaData.get(strings[43]))) {
            tryAlternate = false;
            if (metaData.containsKey(strings[41])) {
                if (newEventName.length() > 0) {
                    newEventName += strings[40];
                }
                newEventName += metaData.get(strings[46]);
                tryAlternate = RuntimeFlags.SPLITBUILD != 0;
            }
        }
        // The alternative needs both a match against strings[52] and its value key to be present.
        if (tryAlternate && strings[52].equals(metaData.get(strings[51])) && metaData.containsKey(strings[45])) {
            if (newEventName.length() > 0) {
                newEventName += strings[39];
            }
            newEventName += metaData.get(strings[47]);
        }

        // When earlier pieces exist, the last piece is added after a separator and the name is
        // returned whenever RuntimeFlags.SPLITBUILD is zero. Otherwise it is added without a
        // separator.
        if (metaData.containsKey(strings[50])) {
            if (newEventName.length() > 0) {
                newEventName += strings[42] + metaData.get(strings[38]) + "";
                if (RuntimeFlags.SPLITBUILD == 0) {
                    return newEventName;
                }
            }
            newEventName += metaData.get(strings[48]);
        }

        return newEventName;
    }

    /**
     * Records a named event with metadata in the event log without touching any counter. Ignored
     * after shutdown.
     */
    public void recordEvent(String eventName, Map<String,Object> metaData) {
        if (destroyed) {
            return;
        }
        synchronized (ExperimentManager.this) {
            eventLog.record(eventName, metaData);
            uploader.notifyChanged();
        }
    }

    /**
     * Like trackEvent, but observers are notified before the lock is taken.
     */
    public void trackCountedEvent(String eventName) {
        if (destroyed) {
            return;
        }
        Map<String, Object> metaData = new HashMap<>();
        notifyObserversTracked(eventName, EventType.CUSTOM, metaData);
        synchronized (ExperimentManager.this) {
            counterStore.recordCounter(eventName, 1.0);
            eventLog.track(eventName, EventType.CUSTOM, metaData);
            uploader.notifyChanged();
        }
    }

    /**
     * Uses recordMetric rather than recordCounter, and tracks a CUSTOM event carrying the value
     * under the key strings[6].
     */
    public void setMetricValue(String eventName, final double value) {
        if (destroyed) {
            return;
        }
        synchronized (ExperimentManager.this) {
            counterStore.recordMetric(eventName, value);
            Map<String,Object> metaData = new HashMap<>();
            metaData.put(strings[6], value);
            eventLog.track(eventName, EventType.CUSTOM, metaData);
            notifyObserversTracked(eventName, EventType.CUSTOM, metaData);
            uploader.notifyChanged();
        }
    }

    /**
     * Clients call this when they want to force sending of pending events.
     */
    public void sendPendingEvents() {
        // Ignored after shutdown.
        if (destroyed) {
            return;
        }

        final PersistedConfigInfo experimentInfo;
        final Snapshot snapshot;
        final Map attributeStrings;
        final Map attributes;
        final long lastVersion;
        final List currentEvents;
        final List experiments;
        // Everything the upload needs is gathered under the lock, so the network call below runs
        // without blocking other calls.
        synchronized (ExperimentManager.this) {
            experimentInfo = this.experimentRegistry.getPersistedConfig();

            // Without a persisted config there is nothing to upload.
            if (experimentInfo == null) {
                SdkLog.verbose(TAG, strings[28]);
                return;
            }

            snapshot = counterStore.getState();
            attributeStrings = this.attributeStore.getAttributeStrings();
            attributes = this.attributeStore.getAttributes();
            lastVersion = counterStore.getLastVersion();

            // Only the events captured here are confirmed later. Events added while the upload
            // runs stay pending for the next upload.
            currentEvents = eventLog.getPending();

            experiments = experimentInfo.getSource().getExperiments();
            // An empty or null experiment list ends the call before any network work.
            if (experiments == null || experiments.size() == 0) {
                SdkLog.verbose(TAG, strings[29]);
                return;
            }
        }

        // Runs outside the lock. getExperimentState takes the lock briefly to read the current
        // state.
        final HttpURLConnection connection = uploader.upload(experiments, experimentInfo, snapshot,
                attributeStrings, attributes, lastVersion,
                currentEvents, getExperimentState());

        // Only confirm the events once a connection was returned.
        if (connection != null) {
            // Only a returned connection advances the counter snapshot and confirms the captured
            // events. A null return leaves both pending for a retry.
            counterStore.applySnapshot(snapshot);
            eventLog.confirm(currentEvents, connection);
        }
    }

    /**
     * End capture operations.
     */
    synchronized public void shutdown() {
        // register that nothing can change anymore...
        destroyed = true;

        // destroyed is already true, so concurrent callers that check it stop before reaching
        // these stores.
        eventLog.shutdown();

        counterStore.shutdown();

        uploader.shutdown();
    }

    /**
     * @return the enrolled experiments, or an empty list
     */
    @NonNull
    synchronized public List<Input> getEnrolledExperiments() {
        // Returns a new empty list after shutdown or when no state exists, so the caller never
        // gets null.
        if (destroyed) {
            return new ArrayList<>();
        }

        final ExperimentState experimentState = experimentRegistry.getState();

        return experimentState != null ? experimentState.getEnrolledList() : new ArrayList<Input>();
    }

    /** @return the persisted experiment config for this experiment manager */
    @Nullable
    synchronized public PersistedConfigInfo getCurrentSession() { return experimentRegistry.getPersistedConfig(); }

    /**
     * Set the attribute with the specified name and value.
     *
     * @param name  Name of attribute.
     * @param value Value of attribute.
     */
    synchronized public void setUserAttribute(String name, Object value) {
        // Stores a USER attribute and refreshes if the value changed.
        setAttributeOfType(ValueKey.USER, name, value);
    }

    /**
     * Wraps one name and value in a map and goes through applyAttributes.
     */
    synchronized public void setAttributeOfType(final ValueKey type, final String name, final Object value) {
        applyAttributes(type, new SingleAttributeMap(this, name, value));
    }

    /**
     * Writes attributes of one type. A write that changes nothing, or a PARTICIPATION write,
     * causes no refresh, and any other change triggers a refresh tagged strings[18].
     */
    synchronized public void applyAttributes(final ValueKey type, @Nullable final Map<String, Object> newAttributes) {
        if (destroyed) {
            return;
        }

        // An unchanged value avoids a full registry pass.
        if (!attributeStore.setAttributes(type, newAttributes)) {
            return;
        }

        // Participation attributes do not trigger a refresh
        if (type == ValueKey.PARTICIPATION) {
            return;
        }

        // Refreshes only if a persisted ExperimentConfig exists.
        refreshWithTrigger(strings[18]);
    }

    /**
     * Single-type form of clearAttributeTypes.
     */
    public synchronized void clearAttributeType(final ValueKey type) {
        clearAttributeTypes(Arrays.asList(type));
    }

    /**
     * Remove all attributes of the given type for this user.
     * @param types the types to remove
     */
    synchronized public void clearAttributeTypes(final List<ValueKey> types) {
        // Ignored after shutdown.
        if (destroyed) {
            return;
        }
        for (final ValueKey type : types) {
            attributeStore.clearType(type);
            if (RuntimeFlags.SPLITBUILD != 0) {
                break;
            }
        }
        // The refresh runs even if the cleared types held nothing.
        refreshWithTrigger(strings[59]);
    }

    /**
     * Re-runs processing without changing attributes and logs the trigger when done. It does
     * nothing until a persisted config whose source is an ExperimentConfig exists.
     */
    private synchronized void refreshWithTrigger(final @NonNull String trigger) {
        final PersistedConfigInfo persistedConfigInfo = experimentRegistry.getPersistedConfig();
        if (persistedConfigInfo == null) {
            return;
        }
        final ImageRequest sourceData = persistedConfigInfo.getSource();
        if (!(sourceData instanceof ExperimentConfig)) {
            return;
        }

        // Empty maps keep the stored user and flag attributes. TriggerRefreshTask logs the trigger
        // and notifies listeners afterwards.
        refreshWithCallback(Collections.<String, Object>emptyMap(),
                Collections.<String, Object>emptyMap(), new TriggerRefreshTask(this, trigger));
    }

    /**
     * Resolves the class named by strings[15] and its two methods. A missing class is logged at
     * info level and a missing method as a warning. If only the first method resolves, trackMethod
     * is set and enrolledMethod stays null, so reportToSdk still returns early.
     */
    private synchronized void initReflection() {
        try {
            final Class abClass = Class.forName(strings[15]);
            trackMethod = abClass.getDeclaredMethod(strings[14], String.class, java.util.Map.class);
            enrolledMethod = abClass.getDeclaredMethod(strings[13], String.class, String[].class);
            SdkLog.info(TAG, strings[17]);
        } catch (final ClassNotFoundException e) {
            SdkLog.info(TAG, strings[12]);
        } catch (final NoSuchMethodException e) {
            SdkLog.warn(TAG, strings[16]);
        }
    }

    /**
     * Reports one event and then the full list of participated enrollments through the two
     * reflected static methods. Illegal access and target exceptions are logged as warnings, and
     * other exceptions propagate.
     */
    synchronized public void reportToSdk(final Event event) {
        if (trackMethod == null || enrolledMethod == null || !reflectionEnabled) {
            return;
        }

        try {
            // Tracking this particular event
            final String trackName = strings[5];
            final String testName = event.getTitle();
            final String variantName = event.getVariantName();
            final HashMap<String, Object> props = new HashMap<>();
            props.put(strings[0], event.getTitle());
            props.put(strings[4], event.getVariantName());
            // The test and variant names are joined with no separator.
            props.put(strings[2], testName + "" + variantName);
            // A null receiver means a static method call.
            trackMethod.invoke(null, trackName, props);

            // Tracking All known enrollments
            final Map<String, ApptimizeTestInfo> experimentInfos = getExperimentInfos();
            final ArrayList<String> enrolled = new ArrayList<>();

            // Collects a test-name-plus-variant string for each experiment the user has
            // participated in.
            for (final String key : experimentInfos.keySet()) {
                final ApptimizeTestInfo testInfo = experimentInfos.get(key);
                if (testInfo.userHasParticipated()) {
                    enrolled.add(testInfo.getTestName() + "" + testInfo.getEnrolledVariantName());
                }
                if (RuntimeFlags.SPLITBUILD != 0) {
                    break;
                }
            }

            final String enrolledName = strings[5];
            // Reports the collected names as one String array, which may be empty.
            enrolledMethod.invoke(null, enrolledName, enrolled.toArray(new String[enrolled.size()]));
        } catch (final IllegalAccessException e) {
            SdkLog.warn(TAG, strings[3]);
        } catch (final InvocationTargetException e) {
            SdkLog.warn(TAG, strings[1]);
        }
    }

    /**
     * Builds a read-only map from experiment title to info for each enrolled id with a known
     * event. Two events with the same title leave only the last one.
     */
    synchronized public Map<String, ApptimizeTestInfo> getExperimentInfos() {
        final HashMap<String, ApptimizeTestInfo> map = new HashMap<>();
        final PersistedConfigInfo persistedConfigInfo = experimentRegistry.getPersistedConfig();
        if (persistedConfigInfo == null) {
            return Collections.unmodifiableMap(map);
        }
        final ImageRequest sourceData = persistedConfigInfo.getSource();
        if (!(sourceData instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(map);
        }
        final ExperimentConfig config = (ExperimentConfig) sourceData;

        // Enrollment times are stored as Long milliseconds and wrapped in Date below.
        final Map testEnrollmentDates = resultRecorder.getEnrollmentDates();

        for (final Long experimentId : getEnrolledIds()) {
            final Event event = config.findEvent(experimentId);
            // An enrolled id missing from the config is logged and skipped whenever
            // RuntimeFlags.SPLITBUILD is zero.
            if (null == event) {
                SdkLog.warn(TAG, strings[27] + experimentId + strings[26]);
                if (RuntimeFlags.SPLITBUILD == 0) {
                    continue;
                }
            }

            Date enrollmentDateForVariant = null;
            if (testEnrollmentDates.containsKey(experimentId)) {
                enrollmentDateForVariant = new Date((Long) testEnrollmentDates.get(experimentId));
            }

            Date startDate = null;
            // A null start time gives a null start date.
            if (event.getStartTime() != null) {
                startDate = new Date(event.getStartTime());
            }

            // Built the same way as in recordEnrollmentEvent, so it finds the participation value
            // written there.
            final String experimentKey = "" + experimentId + event.getCycle();
            Integer hasParticipated = (Integer)attributeStore.getAttribute(ValueKey.PARTICIPATION, experimentKey);
            // No participation value recorded means 0.
            if ( null == hasParticipated ) {
                hasParticipated = 0;
            }
            map.put(event.getTitle(), new ApptimizeTestInfo(event.getTitle(), event.getVariantId(), event.getVariantName(),
                    experimentId, startDate, enrollmentDateForVariant, resultRecorder.getEnrollmentState(experimentId),
                    event.getCycle(), event.getPhase(), hasParticipated));

            if (RuntimeFlags.SPLITBUILD != 0) {
                break;
            }
        }

        return Collections.unmodifiableMap(map);
    }

    /**
     * Builds a read-only map from experiment id to four read-only attributes: id, variant name,
     * variant id and title. It covers every event in the persisted config, not only enrolled ones.
     */
    synchronized public Map<Long, Map<String, Object>> getExperimentAttributes() {
        final HashMap<Long, Map<String, Object>> attributeMap = new HashMap<>();
        final PersistedConfigInfo persistedConfigInfo = experimentRegistry.getPersistedConfig();
        if (persistedConfigInfo == null) {
            return Collections.unmodifiableMap(attributeMap);
        }
        final ImageRequest sourceData = persistedConfigInfo.getSource();
        if (!(sourceData instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(attributeMap);
        }

        for (final Event expInfo : ((ExperimentConfig) sourceData).getEvents()) {
            final Map<String, Object> attributes = new HashMap<>();
            attributes.put(strings[8], expInfo.getId());
            attributes.put(strings[9], expInfo.getVariantName());
            attributes.put(strings[10], expInfo.getVariantId());
            attributes.put(strings[7], expInfo.getTitle());
            attributeMap.put(expInfo.getId(), Collections.unmodifiableMap(attributes));

            if (RuntimeFlags.SPLITBUILD != 0) {
                break;
            }
        }

        return Collections.unmodifiableMap(attributeMap);
    }

    synchronized public void setUserId(final String newUserId) {
        // When safeEquals reports the ids equal, nothing changes and no refresh runs.
        if (CommonUtils.safeEquals(this.userId, newUserId)) {
            return;
        }

        this.userId = newUserId;
        // The event log and the registry both get the new id before the attributes are cleared.
        eventLog.setUserId(newUserId);

        experimentRegistry.setUserId(newUserId);

        // PARTICIPATION is not in this list, so participation attributes survive a user change.
        // The clear then triggers a refresh.
        clearAttributeTypes(Arrays.asList(ValueKey.DEVICE, ValueKey.USER, ValueKey.SESSION,
                ValueKey.PLATFORM, ValueKey.CUSTOM, ValueKey.SEGMENT, ValueKey.FLAGS));
    }

    public String getUserId() {
        return userId;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * Written without the lock, while invokeRunListener reads it under the lock.
     */
    public void setRunListener(final Apptimize.OnExperimentRunListener listener) {
        this.runListener = listener;
    }

    /**
     * Copy-on-write list, so adding while notifyProcessed iterates is allowed.
     */
    public void addProcessedListener(@Nullable final Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.add(listener);
    }

    public void removeProcessedListener(final Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.remove(listener);
    }


    /**
     * Defers to the registry's current enrolled set.
     */
    @NonNull
    final synchronized Set<Long> getEnrolledIds() {
        return experimentRegistry.getEnrolledIds();
    }

    synchronized public SdkInfo getSdkInfo() {
        return sdkInfo;
    }

    /**
     * Null until the registry has a state.
     */
    @Nullable
    synchronized public ExperimentState getExperimentState() {
        return experimentRegistry.getState();
    }

    /**
     * Read-only view over the store's attribute map.
     */
    @NonNull
    synchronized public Map<String, Object> getAttributeMap() {
        return Collections.unmodifiableMap(attributeStore.getAttributes());
    }

    @NonNull
    synchronized public Map<String, Object> getSettings() {
        return attributeStore.getAllSettings();
    }


    @NonNull
    synchronized public Map<String, Object> getSettingsFor(final AttributeScope type) {
        return attributeStore.getForScope(type);
    }

    /**
     * Static helper that reads one attribute type from any store, without this manager's lock.
     */
    public static Map<String, Object> getAttributes(final AttributeStore store,
            final ValueKey type) {
        return store.getOfType(type);
    }

    @NonNull
    synchronized public Map<String, Object> getAttributesFor(final ValueKey type) {
        return attributeStore.getOfType(type);
    }

    /**
     * Read-only view of the flag store's map.
     */
    @NonNull
    synchronized public Map<String, Boolean> getFlags() {
        return Collections.unmodifiableMap(flagStore.getFlags());
    }

    @NonNull
    synchronized public Map<String, Set<String>> getSegments() {
        return Collections.unmodifiableMap(segmentStore.getSegments());
    }

    @NonNull
    synchronized public List<Map<String, Object>> getFeatureList() {
        return Collections.unmodifiableList(attributeSource.getFeatures());
    }

    /** Tells the processed listeners and the callbacks that a refresh was applied. */
    private void notifyProcessed() {
        // Each processed listener runs synchronously on the current thread through an
        // ExperimentsProcessedRunnable. The Callback listeners run after them.
        for (final Apptimize.OnExperimentsProcessedListener listener : processedListeners) {
            new ExperimentsProcessedRunnable(listener).run();
        }
        for (final Callback listener : listeners) {
            listener.onComplete();
        }
    }

    /** Runs after a refresh: notifies the listeners. */
    static final class RefreshTask implements Runnable {
        private final ExperimentManager manager;

        RefreshTask(final ExperimentManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            // Runs after finishRun, or directly after a destroyed manager skipped finishRun.
            manager.notifyProcessed();
        }
    }

    /** Runs after a refresh that an attribute or segment change triggered. */
    static final class TriggerRefreshTask implements Runnable {
        private final ExperimentManager manager;
        private final String trigger;

        TriggerRefreshTask(final ExperimentManager manager, final String trigger) {
            this.manager = manager;
            this.trigger = trigger;
        }

        @Override
        public void run() {
            // The trigger is the strings entry or class name passed to refreshWithTrigger.
            SdkLog.debug(TAG, "refreshed after " + trigger);
            manager.notifyProcessed();
        }
    }

    /** Completion of a refresh: finishes the run, then runs the follow-up task. */
    static final class RefreshCallback implements DecisionCallback {
        private final ExperimentManager manager;
        private final boolean update;
        private final Snapshot snapshot;
        private final Runnable task;

        RefreshCallback(final ExperimentManager manager, final boolean update, final Snapshot snapshot,
                        final Runnable task) {
            this.manager = manager;
            this.update = update;
            this.snapshot = snapshot;
            this.task = task;
        }

        /**
         * Ignores its arguments and uses the update flag and snapshot captured before processing.
         * finishRun is skipped after shutdown, but the follow-up task still runs.
         */
        @Override
        public void onComplete(final boolean complete, final Snapshot decided) {
            if (!manager.destroyed) {
                manager.finishRun(update, snapshot);
            }
            if (task != null) {
                task.run();
            }
        }

        @Override
        public void onCancel() {
            // A cancelled refresh runs neither finishRun nor the follow-up task, so listeners are
            // not notified.
            SdkLog.debug(TAG, "refresh without metadata");
        }
    }

    /** Hears each decision of the registry and applies it. */
    static final class RegistryListener implements DecisionCallback {
        private final ExperimentManager manager;

        RegistryListener(final ExperimentManager manager) {
            this.manager = manager;
        }

        @Override
        public void onComplete(final boolean force, final Snapshot decided) {
            if (!manager.destroyed) {
                manager.applyResults(force, decided);
            }
        }

        @Override
        public void onCancel() {
            SdkLog.debug(TAG, "decision cancelled");
        }
    }

    static final class EnrollmentTask implements Runnable {
        private final ExperimentManager manager;
        private final ExperimentConfig config;
        private final String userId;
        private final String hash;
        private final boolean allowRefresh;

        EnrollmentTask(final ExperimentManager manager, final ExperimentConfig config, final String userId,
                       final String hash, final boolean allowRefresh) {
            this.manager = manager;
            this.config = config;
            this.userId = userId;
            this.hash = hash;
            this.allowRefresh = allowRefresh;
        }

        @Override
        public void run() {
            // Runs on taskQueue. saveEnrollment takes the manager's lock and returns early after
            // shutdown.
            manager.saveEnrollment(config, userId, hash, allowRefresh);
        }
    }

    static final class RunListenerTask implements Runnable {
        private final ExperimentManager manager;
        private final Event event;
        private final boolean firstEnrollment;

        RunListenerTask(final ExperimentManager manager, final Event event, final boolean firstEnrollment) {
            this.manager = manager;
            this.event = event;
            this.firstEnrollment = firstEnrollment;
        }

        @Override
        public void run() {
            // Runs on taskQueue, so the listener is called off the thread that recorded the
            // enrollment.
            manager.invokeRunListener(event, firstEnrollment);
        }
    }

    static final class UploadTask implements Runnable {
        private final ExperimentManager manager;

        UploadTask(final ExperimentManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            // sendPendingEvents checks destroyed itself.
            manager.sendPendingEvents();
        }
    }

    static final class SyncTask implements Runnable {
        private final ExperimentManager manager;

        SyncTask(final ExperimentManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            // Holding the manager's lock keeps the sync from overlapping other locked calls, and
            // the destroyed check stops syncing after shutdown.
            synchronized (manager) {
                if (!manager.destroyed) {
                    manager.experimentRegistry.sync();
                }
            }
        }
    }

    /** Refreshes when the user's segments change. */
    static final class SegmentChangeHandler implements Runnable {
        private final ExperimentManager manager;

        SegmentChangeHandler(final ExperimentManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            // Segment changes refresh only while the manager is alive and a persisted config
            // exists.
            if (!manager.destroyed) {
                manager.refreshWithTrigger(SegmentChangeHandler.class.getSimpleName());
            }
        }
    }

    /** Lifecycle handler: a launch starts a new session, going to the background uploads, coming back to the foreground syncs. */
    static final class LifecycleHandler implements ForegroundListener {
        private final ExperimentManager manager;

        LifecycleHandler(final ExperimentManager manager) {
            this.manager = manager;
        }

        @Override
        public void onActivityLaunched(final android.app.Activity activity) {
            // Stores fresh session attributes in the persisted session on each activity launch.
            manager.updateSessionAttributes();
        }

        @Override
        public void onBackground() {
            // Queues an upload of pending events when the app goes to the background.
            manager.scheduleUpload();
        }

        @Override
        public void onReturnToForeground(final android.app.Activity activity) {
            // Queues a registry sync when the app returns to the foreground.
            manager.scheduleSync();
        }
    }

    /** A map of one attribute. */
    static final class SingleAttributeMap extends HashMap<String, Object> {
        SingleAttributeMap(final ExperimentManager manager, final String name, final Object value) {
            // Capacity 1 because the map holds exactly the single entry added next.
            super(1);
            put(name, value);
        }
    }
}
