package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

class Task implements UploadCallback
{
	private final UploadCallback self;
	private volatile boolean disabled;
	private AtomicReference<CountDownLatch> pauseLatch;
	private long sequenceNumber;
	private long lastTimestamp;
	private int eventCount;
	private boolean limitReached;
	private String currentKey;
	private String pendingKey;
	private Map<String, Object> attributes;
	private Handler handler;
	final EventManager outer;
	private static final String[] strings = {
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode("")
	};

	Task(final EventManager manager)
	{
		super();
		this.outer = manager;
		this.self = this;
		this.disabled = false;
		this.sequenceNumber = 0L;
		this.lastTimestamp = 0L;
		this.eventCount = 0;
		this.limitReached = false;
		this.currentKey = null;
		this.pendingKey = this.currentKey;
		this.pauseLatch = new AtomicReference<CountDownLatch>(null);
		this.initIfEnabled();
	}

	@Override
	public synchronized void disable()
	{
		this.disabled = true;
		this.outer.eventQueue.clear();
	}

	@Override
	public synchronized boolean isDisabled()
	{
		return this.disabled;
	}

	@Override
	public void pause()
	{
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		if (this.pauseLatch.compareAndSet(null, countDownLatch))
		{
			this.outer.worker.post(new LatchWaiter(this, countDownLatch));
		}
	}

	@Override
	public void resume()
	{
		final CountDownLatch andSet = this.pauseLatch.getAndSet(null);
		if (andSet != null)
		{
			andSet.countDown();
		}
	}

	@Override
	public void setKey(final String key)
	{
		this.outer.worker.post(new KeyUpdateRunnable(this, key));
	}

	@Override
	public void submitEvent(final TrackedEvent event, final Priority priority)
	{
		this.outer.worker.post(new EventRunnable(this, event, priority));
	}

	@Override
	public void onEventsUploaded(final List<JSONObject> list, final HttpURLConnection httpURLConnection)
	{
		this.outer.worker.post(new UploadResultRunnable(this, list, httpURLConnection));
	}

	private void initIfEnabled()
	{
		if (this.outer.context.getState().isEnabled())
		{
			this.outer.worker.post(new RefreshRunnable(this));
		}
	}

	private void loadStoredState()
	{
        final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try
        {
            final StoredState storedState = this.outer.storage.getStore().openReader();
            try
            {
                final JSONObject state = storedState.readState();
                final int count = storedState.count();
                try
                {
                    storedState.markSuccessful();
                    if (null != state)
                    {
                        this.sequenceNumber = Constants.sequenceOf(state);
                        this.lastTimestamp = Constants.timestampOf(state);
                        this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(Constants.attributesOf(state)));
                        this.eventCount = count;
                        this.pendingKey = (this.currentKey = Constants.keyOf(state));
                    }
                }
                catch (JSONException ex)
                {
                    throw ex;
                }
            }
            catch (JSONException ex2)
            {
                SdkLog.error(EventManager.TAG, Task.strings[6], ex2);
            }
            finally
            {
                storedState.close();
            }
        }
        finally
        {
            StrictMode.setThreadPolicy(policy);
        }
	}

	private void updateKey(final String key)
	{
		if (this.disabled)
		{
			return;
		}
		this.pendingKey = key;
		if (!ReflectionUtils.safeEquals(this.currentKey, key) && this.canSend(2))
		{
			final KeyChangeStartEvent startEvent = KeyChangeStartEventFactory.create();
			startEvent.setNewKey(key);
			EventManager.prepareEvent(this.outer, startEvent);
			this.commitEvent(startEvent);
			final String previousKey = this.currentKey;
			this.currentKey = key;
			final KeyChangeEndEvent endEvent = KeyChangeEndEventFactory.create();
			endEvent.setPreviousKey(previousKey);
			EventManager.prepareEvent(this.outer, endEvent);
			this.commitEvent(endEvent);
		}
	}

	private void processEvent(final TrackedEvent event, final Priority priority)
	{
		this.outer.context.getState().checkThread();
		if (this.disabled)
		{
			return;
		}
		this.checkAttributes(event);
		if (!this.canSend(2))
		{
			return;
		}
		this.maybeBackfill(event);
		this.commitEvent(event);
		if (priority == Priority.IMMEDIATE)
		{
			this.outer.eventQueue.flush();
		}
		try
		{
			this.outer.eventListener.onEvent(event.getRecord().toJson());
		}
		catch (JSONException ex)
		{
			SdkLog.error(EventManager.TAG, Task.strings[0], ex);
		}
	}

	private void commitEvent(final TrackedEvent event)
	{
		event.setKey(this.currentKey);
		event.setSequenceNumber(1L + this.sequenceNumber);
		++this.sequenceNumber;
		this.assignTimestamp(event);
		final Constants record = event.getRecord();
		this.outer.eventQueue.add(record);
		++this.eventCount;
	}

	private void checkAttributes(final TrackedEvent event)
	{
		this.outer.context.getState().checkThread();
		final Map<String, Object> eventAttributes = event.getAttributes();
		if (this.attributes != null)
		{
			if (!ReflectionUtils.safeEquals(eventAttributes, this.attributes) && EventType.ATTRIBUTES_CHANGED != event.getType())
			{
				SdkLog.debug(EventManager.TAG, Task.strings[7]);
			}
		}
		this.attributes = eventAttributes;
	}

	private boolean canSend(final int count)
	{
		if (!this.limitReached && this.eventCount + count <= 1000)
		{
			return true;
		}
		if (this.limitReached)
		{
			return false;
		}
		final LimitReachedEvent limitEvent = LimitReachedEventFactory.create();
		EventManager.prepareEvent(this.outer, limitEvent);
		limitEvent.setEventCount(this.eventCount);
		this.commitEvent(limitEvent);
		this.limitReached = true;
		return false;
	}

	private void maybeBackfill(final TrackedEvent event)
	{
		if (event.getTimestamp() <= this.lastTimestamp - 60000L)
		{
			this.sendBackfill(event.getTimestamp(), event.getUptime());
		}
	}

	private void assignTimestamp(final TrackedEvent event)
	{
		if (event.getTimestamp() > this.lastTimestamp)
		{
			event.setTimestamp(event.getTimestamp());
			this.lastTimestamp = event.getTimestamp();
			if (Constants.mode == 0)
			{
				return;
			}
		}
		event.setTimestamp(1L + this.lastTimestamp);
		++this.lastTimestamp;
	}

	private void sendBackfill(final long timestamp, final long uptime)
	{
		if (this.disabled)
		{
			return;
		}
		final BackfillEvent backfillEvent = BackfillEventFactory.create();
		EventManager.prepareEvent(this.outer, backfillEvent);
		backfillEvent.setOriginalTimestamp(timestamp);
		backfillEvent.setOriginalUptime(uptime);
		backfillEvent.setSession(this.outer.session);
		final long gapStart = this.lastTimestamp + 1L;
		this.lastTimestamp = timestamp - 1L;
		backfillEvent.setGapStart(gapStart).setGapEnd(timestamp);
		this.commitEvent(backfillEvent);
	}

	public void handleUploadResult(final List<JSONObject> list, final HttpURLConnection httpURLConnection)
	{
		final int flowControl = Constants.mode;
		this.outer.context.getState().checkThread();
		if (list.size() == 0)
		{
			return;
		}
		final boolean wasLimitReached = this.limitReached;
		boolean committed = false;
		final EventBatch batch = this.outer.storage.getStore().openBatch();
		synchronized (this.outer.eventQueue)
		{
			try
			{
				batch.removeAll(list);
				this.eventCount = batch.count() + this.outer.eventQueue.size();
				if (0 == this.eventCount)
				{
					this.limitReached = false;
				}
				if (this.canSend(1))
				{
					final TrackedEvent responseEvent = this.buildResponseEvent(list, httpURLConnection);
					this.commitEvent(responseEvent);
				}
				if (!ReflectionUtils.safeEquals(this.pendingKey, this.currentKey))
				{
					this.updateKey(this.pendingKey);
				}
				this.outer.eventQueue.commit(batch);
				batch.markSuccessful();
				committed |= true;
			}
			finally
			{
				batch.close();
				if (committed)
				{
					this.outer.eventQueue.onCommitted();
					if (flowControl != 0)
					{
						this.limitReached = wasLimitReached;
					}
				}
				else
				{
					this.limitReached = wasLimitReached;
				}
				this.eventCount = this.outer.countPendingEvents();
			}
		}
	}

	private TrackedEvent buildResponseEvent(final List<JSONObject> list, final HttpURLConnection httpURLConnection)
	{
		this.outer.context.getState().checkThread();
		long firstSequence = -1L;
		long lastSequence = -1L;
		try
		{
			firstSequence = Constants.sequenceOf(list.get(0));
			lastSequence = Constants.sequenceOf(list.get(list.size() - 1));
		}
		catch (JSONException ex)
		{
			SdkLog.error(EventManager.TAG, Task.strings[4], ex);
		}
		long time = -1L;
		final String headerField = httpURLConnection.getHeaderField(Task.strings[2]);
		if (headerField != null)
		{
			try
			{
				time = new SimpleDateFormat(Task.strings[5]).parse(headerField).getTime();
			}
			catch (ParseException ex2)
			{
				SdkLog.warn(EventManager.TAG, Task.strings[3] + headerField, ex2);
				if (Constants.mode != 0)
				{
					SdkLog.verbose(EventManager.TAG, Task.strings[1]);
				}
			}
		}
		else
		{
			SdkLog.verbose(EventManager.TAG, Task.strings[1]);
		}
		final UploadResponseEvent responseEvent = UploadResponseEventFactory.create();
		EventManager.prepareEvent(this.outer, responseEvent);
		return responseEvent.setServerTime(time).setFirstSequence(firstSequence).setLastSequence(lastSequence);
	}

	private void ensureHandler()
	{
		if (!EventManager.useHandlerThread)
		{
			return;
		}
		if (this.handler == null)
		{
			final WorkerThread workerThread = new WorkerThread(this);
			workerThread.start();
			this.handler = new Handler(workerThread.awaitLooper());
		}
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		this.handler.post(new HandlerSyncRunnable(this, countDownLatch));
		try
		{
			countDownLatch.await();
		}
		catch (InterruptedException ex)
		{
			return;
		}
	}

	// Entry points used by the helper runnables and threads that work on this instance.
	static void runEnsureHandler(final Task task)
	{
		task.ensureHandler();
	}

	static void runUpdateKey(final Task task, final String key)
	{
		task.updateKey(key);
	}

	static void runProcessEvent(final Task task, final TrackedEvent event, final Priority priority)
	{
		task.processEvent(event, priority);
	}

	static void runLoadStoredState(final Task task)
	{
		task.loadStoredState();
	}

	static UploadCallback getSelf(final Task task)
	{
		return task.self;
	}

	// Strings are stored XOR-encoded with a repeating five-value key.
	private static String decode(final String value)
	{
		final char[] chars = value.toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			final int key;
			switch (index % 5)
			{
			case 0:
				key = 16;
				break;
			case 1:
				key = 43;
				break;
			case 2:
				key = 69;
				break;
			case 3:
				key = 34;
				break;
			default:
				key = 48;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
