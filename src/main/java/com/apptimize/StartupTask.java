/*
 * Builds the SDK's parts in dependency order on one thread, publishing each in Apptimize's static
 * fields as it is made, so that later parts and callbacks can find them. The session is published
 * last, after it has started; then the second stage runs and the first metadata fetch is queued.
 * MetaDataFetch does its network work on the shared pool, applies the result to the config and the
 * experiment store, and always ends by asking the store to sync.
 */
package com.apptimize;

import android.content.Context;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.json.JSONObject;

/**
 * Start-up on the SDK thread: checks the Properties, builds the SDK's parts and the session,
 * then runs the second stage (hooks, lifecycle, tracker) in ApptimizeStartTask.
 */
final class StartupTask implements Runnable
{
	/**
	 * Supplies the context, options, Properties and optional app key.
	 */
	final StartupRunnable outer;

	StartupTask(final StartupRunnable outer)
	{
		this.outer = outer;
	}

	@Override
	public void run()
	{
		// A session already exists, so a repeated start leaves the SDK as it is.
		if (Apptimize.core != null)
		{
			return;
		}
		// Set first so every message from the setup below is filtered at the chosen level.
		SdkLog.setLevel(this.outer.options.getLogLevel());
		final Context context = this.outer.context.getApplicationContext();
		final Properties properties = this.outer.configurableProperties;
		ApptimizeSession.validateProperties(properties);
		// An app key passed in directly wins over one in the Properties.
		final String appKey = this.outer.inputAppKey != null ? this.outer.inputAppKey
				: ApptimizeSession.readAppKey(properties);
		final boolean debug = ApptimizeSession.isDebugMode(properties);
		final boolean offline = ApptimizeSession.isOfflineMode(properties);
		final String serverUrl = ApptimizeSession.getServerUrl(properties);

		final RuntimeSettings settings = new RuntimeSettings(!offline, true);
		// The registry is bound to the main looper, so its thread checks pass only on the main
		// thread, and its posted events run there.
		final Environment environment = new Environment(new EventRecorder(), new TaskFactory(),
				new SessionRegistry(Looper.getMainLooper()), settings);
		Apptimize.engine = environment;
		// the primary process keeps the state of the app's other processes in step
		environment.getSessionRegistry().setBroadcaster(
				new MessengerBroadcaster(environment.getSessionRegistry(), context, environment.getErrorReporter()));
		// the process that runs setup is taken as the app's own and primary one
		final AppCache cache = new AppCache(context, environment, true, true);
		Apptimize.config = cache;

		final NetworkAvailabilityGate gate = new NetworkAvailabilityGate(context,
				ApptimizeSession.getOptOutFlag(properties), environment);
		Apptimize.networkGate = gate;
		final EventDispatcher dispatcher = new EventDispatcher();
		Apptimize.dispatcher = dispatcher;
		final ImageCache imageCache = new ImageCache(context, dispatcher, ThreadPools.threadPoolExecutor, gate,
				environment);
		Apptimize.imageCache = imageCache;

		final NamedStoreProvider primaryStore = new NamedStoreProvider(context, Apptimize.TAG);
		// The app key is appended to the name, so data kept per app key stays apart from the
		// primary store; a key k1 gives the TAG followed by ".k1".
		final NamedStoreProvider secondaryStore = new NamedStoreProvider(context, Apptimize.TAG + '.' + appKey);
		final TestManager testManager = new TestManager(secondaryStore, environment);
		final ApiClient client = new ApiClient(serverUrl == null ? new ApiConfig(appKey) : new ApiConfig(appKey, serverUrl),
				new Random(), new AppInfo(context.getPackageName()), Apptimize.TAG, environment, gate);
		final Uploader uploader = new Uploader(client);
		final EventManager events = new EventManager(primaryStore, uploader, settings, appKey, new EventManager.Listener()
		{
			@Override
			public void onEvent(final org.json.JSONObject event)
			{
				// Read when each event arrives rather than now, because the session is created
				// further down; events before it exists or before the messenger is ready are not
				// sent.
				final ApptimizeSession session = Apptimize.core;
				if (session != null && session.getMessenger().isReady())
				{
					session.getMessenger().sendMessage(event);
				}
			}
		});

		// A snapshot: listeners added to Apptimize after this point are not passed to the store.
		final List<Apptimize.OnExperimentsProcessedListener> processed = new ArrayList<Apptimize.OnExperimentsProcessedListener>(
				Apptimize.processedListeners);
		final ExperimentManager store = new ExperimentManager(new StateStore(), events,
				new AttributeSource(Collections.<Map<String, Object>>emptyList()), testManager, new AttributeStore(),
				new FlagSet(), new SegmentStore(), new ResultRecorder(), Apptimize.runListener, processed,
				new SdkInfo(AppEnvironment.getSdkVersion()), context.getPackageName(), appKey,
				AppEnvironment.getCachedId(context), null, null, new InitialState(null, null),
				new InitialState(null, null), imageCache, uploader, context, environment, new PlatformInfo(context),
				debug, true);

		// the metadata latch opens once metadata has been processed, off the SDK thread that may wait on it
		store.addListener(new Callback()
		{
			@Override
			public void onComplete()
			{
				Apptimize.metaDataLatch.countDown();
			}
		});

		final MetaDataFetch fetch = new MetaDataFetch(new ConfigFetcher(client),
				client.config.urlFor(client.random, "metadata"), store, environment);
		Apptimize.metaDataFetch = fetch;

		// the default server address is a hidden string (empty) when the Properties name none
		final ServerMessenger messenger = new ServerMessenger(appKey, ApptimizeSession.getSdkMode(properties),
				AppEnvironment.getCachedId(context), serverUrl == null ? "" : serverUrl,
				new ConnectionFactory()
				{
					@Override
					public Connection create(final java.net.URI uri, final ConnectionListener callback,
							final List<Pair<String, String>> headers)
					{
						return new SocketConnection(uri, callback, headers);
					}
				}, store, new ExperimentRegistry()
				{
					@Override
					public void refresh()
					{
						// A refresh asked for by the server starts another background fetch.
						fetch.start();
					}
				}, environment, offline);

		final ApptimizeSession session = new ApptimizeSession(store, messenger, environment, context, appKey,
				primaryStore, secondaryStore, this.outer.options, properties);
		// Started before it is published, so code that finds Apptimize.core set sees a started
		// session.
		session.start();
		Apptimize.core = session;
		Apptimize.initialized = true;

		// The second stage runs on this thread before the first fetch is queued.
		new ApptimizeStartTask(this, debug).run();
		fetch.start();
	}

	/** Fetches the metadata in the background, hands it to the kill switch and the store, then syncs the store. */
	static final class MetaDataFetch implements Runnable
	{
		private final ConfigFetcher fetcher;
		private final String url;
		private final ExperimentManager store;
		private final Environment environment;

		MetaDataFetch(final ConfigFetcher fetcher, final String url, final ExperimentManager store,
				final Environment environment)
		{
			this.fetcher = fetcher;
			this.url = url;
			this.store = store;
			this.environment = environment;
		}

		void start()
		{
			ThreadPools.threadPoolExecutor.execute(this);
		}

		@Override
		public void run()
		{
			// The request's task runs here on the pool thread, and await then yields its result; a
			// null result skips both steps below.
			final FetchRequest request = new FetchRequest(this.fetcher, this.url);
			request.task().run();
			try
			{
				final JSONObject metadata = request.await();
				if (metadata != null)
				{
					Apptimize.config.applyRemoteSettings(metadata);
					// Remote settings reach the config before the snapshot is queued; its id is
					// the hex of the metadata text's hashCode, so a hash of -1 gives "ffffffff"
					// and identical text gives the same id.
					this.store.queueEnrollment(ExperimentSnapshot.fromJson(metadata, this.environment),
							this.store.getUserId(), Integer.toHexString(metadata.toString().hashCode()), true);
				}
			}
			catch (final InterruptedException | MalformedResponseException e)
			{
				// Failures are only logged, and the sync below still runs.
				SdkLog.warn(Apptimize.TAG, this.url, e);
			}
			this.store.scheduleSync();
		}
	}
}
