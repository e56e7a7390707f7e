package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The experiment registry: holds the metadata in use and decides, on each refresh, which variants the user is
 * enrolled in (the decision walk), after the preprocessors (e.g. image preloading) are done with the metadata.
 */
final class EnrollmentRegistry
{
	static final String LOG_TAG = EnrollmentRegistry.class.getSimpleName();

	private final StateStore stateStore;
	private final InitialState initialIds;
	private final InitialState initialDefinitions;
	private final ListNode<Preprocessor> preprocessors;
	private final ExperimentManager manager;
	private final Environment environment;
	private String userId;

	/** The metadata the current state was decided on. */
	private ImageRequest decidedSource;
	/** Metadata pushed by the server messenger (preview), used instead of the persisted one until cleared. */
	private ExperimentConfig override;
	private String configHash;
	private ExperimentState state;
	private Settings settings;
	private DecisionCallback listener;
	private Snapshot lastSnapshot = new Snapshot();
	private Set<Long> lastForced = new HashSet<>();

	EnrollmentRegistry(final StateStore stateStore, final InitialState initialIds, final InitialState initialDefinitions,
			final List providers, final ExperimentManager manager, final PlatformInfo platformInfo, final FlagSet flagStore,
			final String appKey, final String userId, final String packageName, final Environment environment,
			final Map<String, Set<String>> segmentData)
	{
		this.stateStore = stateStore;
		this.initialIds = initialIds;
		this.initialDefinitions = initialDefinitions;
		this.preprocessors = ListNode.fromList(providers);
		this.manager = manager;
		this.userId = userId;
		this.environment = environment;
		SdkLog.debug(LOG_TAG, "registry for " + appKey + " in " + packageName);
	}

	/** @return a runnable that hands the metadata to the next preprocessor, or runs the completion after the last */
	static Runnable createContinuation(final ImageRequest request, final ListNode next, final Runnable completion)
	{
		return new PreprocessRunnable(next, completion, request);
	}

	synchronized void setListener(final DecisionCallback listener)
	{
		this.listener = listener;
	}

	synchronized void setUserId(final String userId)
	{
		this.userId = userId;
	}

	synchronized PersistedConfigInfo getPersistedConfig()
	{
		final PersistedConfigInfo persisted = this.stateStore.getSession();
		if (this.override != null)
		{
			return persisted == null ? new PersistedConfigInfo(this.override, null, null, null)
					: persisted.withSource(this.override);
		}
		return persisted;
	}

	synchronized ExperimentState getState()
	{
		return this.state;
	}

	synchronized Settings getSettings()
	{
		return this.settings;
	}

	/** @return the enrolled experiment ids; before the first decision, those of the initial state */
	synchronized Set<Long> getEnrolledIds()
	{
		return this.state != null ? this.state.getEnrolledIds() : this.initialIds.getEnrolledIds();
	}

	/** Decides the variants again for the metadata in use; the callback hears when the decision is applied. */
	synchronized void process(final Snapshot snapshot, final Set<Long> forcedIds, final EvaluationContext context,
			final DecisionCallback callback)
	{
		this.lastSnapshot = snapshot;
		this.lastForced = forcedIds;
		final PersistedConfigInfo info = this.getPersistedConfig();
		final ImageRequest source = info != null ? info.getSource() : this.initialDefinitions.getConfig();
		if (!(source instanceof ExperimentConfig))
		{
			SdkLog.debug(LOG_TAG, "no metadata to process");
			if (callback != null)
			{
				callback.onCancel();
			}
			return;
		}
		final ExperimentConfig config = (ExperimentConfig) source;
		final boolean force = info == null;
		new PreprocessRunnable(this.preprocessors, new Runnable()
		{
			@Override
			public void run()
			{
				final Snapshot decided;
				final DecisionCallback registryListener;
				synchronized (EnrollmentRegistry.this)
				{
					decided = EnrollmentRegistry.this.decide(config, snapshot, forcedIds, context);
					registryListener = EnrollmentRegistry.this.listener;
				}
				if (registryListener != null)
				{
					registryListener.onComplete(force, decided);
				}
				if (callback != null)
				{
					callback.onComplete(true, decided);
				}
			}
		}, config).run();
	}

	/** Stores new metadata for the user and, if allowed, decides again. */
	synchronized void saveEnrollment(final ExperimentConfig config, final String forUserId, final String hash,
			final boolean update, final Snapshot snapshot, final Set<Long> forcedIds, final EvaluationContext context)
	{
		if (!CommonUtils.safeEquals(forUserId, this.userId))
		{
			SdkLog.info(LOG_TAG, "metadata for another user ignored");
			return;
		}
		final PersistedConfigInfo persisted = this.stateStore.getSession();
		if (hash != null && hash.equals(this.configHash) && persisted != null)
		{
			return;
		}
		this.configHash = hash;
		this.stateStore.setSession(persisted == null
				? new PersistedConfigInfo(config, forcedIds, System.currentTimeMillis(), null)
				: persisted.withSource(config));
		if (update)
		{
			this.process(snapshot, forcedIds, context, this.newCallback(true, snapshot));
		}
	}

	synchronized void recordEnrollment(final ExperimentConfig config, final String forUserId, final String hash,
			final Snapshot snapshot, final Set<Long> forcedIds, final EvaluationContext context)
	{
		this.saveEnrollment(config, forUserId, hash, true, snapshot, forcedIds, context);
	}

	/** Uses the given (server-pushed) metadata instead of the persisted one and decides again. */
	synchronized void applyConfig(final ExperimentConfig config)
	{
		this.override = config;
		this.redecide();
	}

	/** Drops server-pushed metadata and goes back to the persisted one. */
	synchronized void clearExperiments()
	{
		if (this.override == null)
		{
			return;
		}
		this.override = null;
		this.redecide();
	}

	/** Decides again with the last snapshot and forced ids. */
	private void redecide()
	{
		this.process(this.lastSnapshot, this.lastForced, this.manager.buildContext(),
				this.newCallback(false, this.lastSnapshot));
	}

	/** @return the completion of a decision on new metadata: finish the run, then tell the processed listeners */
	private DecisionCallback newCallback(final boolean update, final Snapshot snapshot)
	{
		return new ExperimentManager.RefreshCallback(this.manager, update, snapshot,
				new ExperimentManager.RefreshTask(this.manager));
	}

	/** Decides again when the metadata in the state store is not the one the current state was decided on. */
	synchronized void sync()
	{
		final PersistedConfigInfo info = this.getPersistedConfig();
		if (info != null && info.getSource() != this.decidedSource)
		{
			this.redecide();
		}
	}

	/** The decision walk over every variant of the metadata. */
	private Snapshot decide(final ExperimentConfig config, final Snapshot snapshot, final Set<Long> forcedIds,
			final EvaluationContext context)
	{
		final Map<Long, TestEntry> current = new HashMap<>();
		final Set<Long> changed = new HashSet<>();
		final Map<String, ExperimentValue> valuesByName = new HashMap<>();
		final Map<String, Long> idsByName = new HashMap<>();
		final List<Input> inputs = new ArrayList<>();
		final ChangeTracker tracker = new ChangeTracker(snapshot.getVariantsById(), current, changed, valuesByName, idsByName,
				inputs, this.environment);

		final StateResolver resolver = new StateResolver(context);
		final VariantRangeMatcher ranges = new VariantRangeMatcher();
		final RuleSet rules = new RuleSet(forcedIds, config.getEvents());
		final EventEligibilityFilter eligibility = new EventEligibilityFilter(resolver, ranges, rules);
		final PassThroughConverter eventFilter = new PassThroughConverter();
		ChangeTracker.setEventFilter(tracker, eventFilter);
		ChangeTracker.setEligibility(tracker, eligibility);
		final NameCollector names = new NameCollector(resolver, rules);
		final SettingsBuilder applied = SettingsBuilder.defaults();
		final List<Filter<?, ?>> filters = new ArrayList<>();
		filters.add(resolver);
		filters.add(ranges);
		filters.add(eligibility);
		filters.add(eventFilter);
		final List<EventListener> listeners = new ArrayList<>();
		listeners.add(tracker);
		listeners.add(names);
		listeners.add(new ParametersListener(new ParamsFactory(), SettingsBuilder.defaults()));
		listeners.add(new ConditionalListener(applied, eligibility));

		for (final Event event : config.getEvents())
		{
			rules.setCurrent(event);
			this.walk(event, filters, listeners, eligibility, ranges, new UserBucket(null, this.userId, event.getId()));
		}
		SdkLog.debug(LOG_TAG, "collected: " + names.getNames());

		// Control values: those of the first variant of each experiment
		final Map<String, ExperimentValue> controls = new HashMap<>();
		final Set<String> experiments = new HashSet<>();
		for (final Event event : config.getEvents())
		{
			if (!experiments.add(event.getTitle()))
			{
				continue;
			}
			for (final ConfigItem item : event.getItems())
			{
				if (item instanceof ExperimentValue && !controls.containsKey(((ExperimentValue) item).getName()))
				{
					controls.put(((ExperimentValue) item).getName(), (ExperimentValue) item);
				}
			}
		}

		// Variants left since the last decision keep their results for upload
		final List<TestEntry> left = new ArrayList<>(snapshot.getVariantList());
		for (final Map.Entry<Long, TestEntry> entry : snapshot.getVariantsById().entrySet())
		{
			if (!current.containsKey(entry.getKey()))
			{
				left.add(entry.getValue());
			}
		}

		this.settings = applied.build();
		this.decidedSource = config;
		final PersistedConfigInfo info = this.getPersistedConfig();
		this.state = new ExperimentState(idsByName, valuesByName, controls, inputs, new HashSet<>(current.keySet()),
				info != null ? info : new PersistedConfigInfo(config, forcedIds, null, null));
		return new Snapshot(new LinkedHashMap<>(current), left, snapshot.getTimestamp());
	}

	private void walk(final RuleSource node, final List<Filter<?, ?>> filters, final List<EventListener> listeners,
			final EventEligibilityFilter eligibility, final VariantRangeMatcher ranges, final UserBucket parentBucket)
	{
		// the ranges beneath a seed node are matched against that node's bucket
		final UserBucket bucket = node instanceof BucketingNode ? parentBucket.under((BucketingNode) node) : parentBucket;
		VariantRangeMatcher.setBucket(ranges, bucket);
		for (final Filter<?, ?> filter : filters)
		{
			filter.enter(node);
		}
		try
		{
			for (final EventListener listener : listeners)
			{
				node.accept(listener);
			}
			if (eligibility.isEnabled())
			{
				for (final RuleSource child : node.getChildren())
				{
					this.walk(child, filters, listeners, eligibility, ranges, bucket);
				}
			}
		}
		finally
		{
			for (int i = filters.size() - 1; i >= 0; i--)
			{
				filters.get(i).exit();
			}
		}
	}
}
