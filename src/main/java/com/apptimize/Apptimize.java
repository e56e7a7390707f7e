package com.apptimize;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's public facade. Each call hands its arguments to a runnable that runs the work
 * on the SDK thread; the state below is what those runnables read.
 */
public class Apptimize
{
	static final String TAG = Apptimize.class.getSimpleName();

	// obfuscator flags: constant 0, no writer
	static int controlFlag;
	static int branchFlag;
	static int stopFlag;

	// the guard every second-level task consults: true when the SDK is disabled
	static volatile AppCache config;
	static volatile Environment engine;
	static volatile ApptimizeSession core;
	static final CountDownLatch metaDataLatch = new CountDownLatch(1);
	static volatile ActivityLifecycleSource lifecycle;
	static volatile LifecycleTracker tracker;
	static volatile ServiceBinder serviceBinder;
	static volatile boolean initialized;
	static volatile NetworkAvailabilityGate networkGate;
	static volatile EventDispatcher dispatcher;
	static volatile ImageCache imageCache;
	static volatile StartupTask.MetaDataFetch metaDataFetch;
	static final SyncController syncController = new SyncController();
	static volatile OnExperimentRunListener runListener;
	static final List<OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<OnExperimentsProcessedListener>();
	// written on the SDK thread only
	static final Map<Object, Object> dynamicVariables = new HashMap<Object, Object>();

	public interface OnExperimentRunListener
	{
		void onExperimentRun(String testName, String variantName, boolean firstRun);
	}

	public interface OnExperimentsProcessedListener
	{
		void onExperimentsProcessed();
	}

	public static void setup(final Context context, final String appKey)
	{
		setup(context, appKey, new ApptimizeOptions(), new Properties());
	}

	public static void setup(final Context context, final String appKey, final ApptimizeOptions options)
	{
		setup(context, appKey, options, new Properties());
	}

	public static void setup(final Context context, final String appKey, final ApptimizeOptions options,
			final Properties properties)
	{
		new StartupRunnable(appKey, context, properties, options, AppEnvironment.buildAppConfig(context)).run();
		new CallbackRunnable(options, TriggerReason.SETUP).run();
	}

	/** Waits on the SDK thread for fresh metadata, up to the options' timeout. */
	public static void updateMetaData(final ApptimizeOptions options)
	{
		new CallbackRunnable(options, TriggerReason.UPDATE).run();
	}

	public static void track(final String goalName)
	{
		new GoalEventTask(goalName).run();
	}

	public static void track(final String eventName, final double value)
	{
		new EventTrackCall(eventName, value).run();
	}

	public static void setMetric(final String metricName, final double value)
	{
		new MetricRecordTask(metricName, value).run();
	}

	public static void setUserAttribute(final String attributeName, final Object value)
	{
		new AttributeUpdateTask(attributeName, value).run();
	}

	public static void setCustomerUserId(final String customerUserId)
	{
		new CustomerUserIdTask(customerUserId).run();
	}

	public static String getCustomerUserId()
	{
		return Invoker.invoke(TAG, null, new SyncStringSupplier());
	}

	public static Map<String, ApptimizeTestInfo> getTestInfo()
	{
		final ApptimizeSession session = core;
		return Invoker.invoke(TAG, null, new TestInfoSupplier(session == null ? null : session.getOptions()));
	}

	/** Runs the variant of the named code-block test that applies, or its baseline. */
	public static void runTest(final String testName, final ApptimizeTest test)
	{
		final ApptimizeSession session = core;
		if (session == null || blocked(testName))
		{
			test.baseline();
			return;
		}
		final RuntimeException thrown = session.runTest(testName, test);
		if (thrown != null)
		{
			throw thrown;
		}
	}

	/** Runs the named method of the test object as its variant, or its baseline. */
	public static void runTestByName(final ApptimizeTest test, final String method, final String id)
	{
		final ApptimizeSession session = core;
		if (session == null || blocked(id))
		{
			test.baseline();
			return;
		}
		final RuntimeException thrown = session.runTestByName(test, method, id);
		if (thrown != null)
		{
			throw thrown;
		}
	}

	public static void trackEventWithData(final String eventName, final EventType eventType,
			final Map<String, Object> data)
	{
		Dispatcher.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!blocked(eventName) && core != null)
				{
					core.trackEventWithData(eventName, eventType, data);
				}
			}
		});
	}

	public static void putValue(final ValueKey type, final String key, final Object value)
	{
		Dispatcher.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!blocked(key) && core != null)
				{
					core.putValue(type, key, value);
				}
			}
		});
	}

	public static void putValues(final ValueKey type, final Map<String, Object> values)
	{
		Dispatcher.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!blocked(String.valueOf(type)) && core != null)
				{
					core.putValues(type, values);
				}
			}
		});
	}

	public static void removeValue(final ValueKey type)
	{
		Dispatcher.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!blocked(String.valueOf(type)) && core != null)
				{
					core.removeValue(type);
				}
			}
		});
	}

	/** The user values of one kind, read on the SDK thread; null before setup or when disabled. */
	public static Map<String, Object> getValues(final ValueKey type)
	{
		final AtomicReference<Map<String, Object>> result = new AtomicReference<Map<String, Object>>();
		Dispatcher.runAndWait(new Runnable()
		{
			@Override
			public void run()
			{
				if (!blocked(String.valueOf(type)) && core != null)
				{
					result.set(core.getValues(type));
				}
			}
		});
		return result.get();
	}

	/** Each experiment's history, read on the SDK thread; null before setup or when disabled. */
	public static Map<Long, Map<String, Object>> getHistory()
	{
		final AtomicReference<Map<Long, Map<String, Object>>> result = new AtomicReference<Map<Long, Map<String, Object>>>();
		Dispatcher.runAndWait(new Runnable()
		{
			@Override
			public void run()
			{
				if (!blocked(TAG) && core != null)
				{
					result.set(core.getHistory());
				}
			}
		});
		return result.get();
	}

	public static Double getDouble(final String name, final double defaultValue, final ApptimizeOptions options)
	{
		return Invoker.invoke(TAG, defaultValue, new DoubleVariableFetcher(defaultValue, name, options));
	}

	/** Listeners set before setup are handed to the session when it is built. */
	public static void setOnExperimentRunListener(final OnExperimentRunListener listener)
	{
		Dispatcher.post(new Runnable()
		{
			@Override
			public void run()
			{
				runListener = listener;
				if (core != null)
				{
					core.addRunListener(listener);
				}
			}
		});
	}

	public static void addOnExperimentsProcessedListener(final OnExperimentsProcessedListener listener)
	{
		Dispatcher.post(new Runnable()
		{
			@Override
			public void run()
			{
				processedListeners.add(listener);
				if (core != null)
				{
					core.addProcessedListener(listener);
				}
			}
		});
	}

	public static void removeOnExperimentsProcessedListener(final OnExperimentsProcessedListener listener)
	{
		Dispatcher.post(new Runnable()
		{
			@Override
			public void run()
			{
				processedListeners.remove(listener);
				if (core != null)
				{
					core.removeProcessedListener(listener);
				}
			}
		});
	}

	/** Pauses (true) or resumes the SDK's network traffic; returns once applied. */
	public static void setNetworkPaused(final boolean paused)
	{
		new ModeChangeTask(paused).run();
	}

	public static void forceVariant(final long variantId)
	{
		new VariantIdRunnable(variantId).run();
	}

	/** Releases a variant forced with forceVariant; the SDK's own pick applies again. */
	public static void removeForcedVariant(final long variantId)
	{
		Dispatcher.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!blocked(String.valueOf(variantId)) && core != null)
				{
					core.getStore().removeForcedExperiment(variantId);
				}
			}
		});
	}

	/** Releases every forced variant. */
	public static void clearForcedVariants()
	{
		Dispatcher.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!blocked(TAG) && core != null)
				{
					core.getStore().clearForcedExperiments();
				}
			}
		});
	}

	public static void forceRefresh()
	{
		syncController.forceSync();
	}

	/** The guard of the SDK-thread tasks: true (after logging) when the SDK is disabled. */
	static boolean blocked(final String task)
	{
		final AppCache guard = config;
		return guard != null && guard.log(ApptimizeOptions.LogLevel.VERBOSE, TAG, task);
	}

	static boolean hooksDisabled()
	{
		final ApptimizeSession session = core;
		return session == null || !session.getOptions().isHookingEnabled();
	}

	/** Starts a metadata fetch and sync in the background; the sync controller's flag is cleared once the fetch has ended. */
	static void startSync()
	{
		final StartupTask.MetaDataFetch fetch = metaDataFetch;
		ThreadPools.threadPoolExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (fetch != null)
					{
						fetch.run();
					}
				}
				finally
				{
					syncController.setSyncing(false);
				}
			}
		});
	}

	/** Reads a dynamic variable on the SDK thread: the variant's value, or null without a session. */
	static <T> T fetchValue(final ApptimizeVar<T> variable, final ApptimizeOptions options)
	{
		final ApptimizeSession session = core;
		return session == null ? null : session.getVariable(variable);
	}

	/** Reads a variable's value from the SDK thread, the default when none applies. */
	static <T> T valueOf(final ApptimizeVar<T> variable)
	{
		final AtomicReference<T> result = new AtomicReference<T>(variable.defaultValue);
		Dispatcher.runAndWait(new Runnable()
		{
			@Override
			public void run()
			{
				final T value = blocked(variable.name) ? null : fetchValue(variable, null);
				if (value != null)
				{
					result.set(value);
				}
			}
		});
		return result.get();
	}

	/** The kill switch fired: the session stops taking calls. */
	static void onDeviceDisabled()
	{
		initialized = false;
	}

	static void logError(final String message)
	{
		SdkLog.error(TAG, message);
	}
}
