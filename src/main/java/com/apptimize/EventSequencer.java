/*
 * Numbers, timestamps and queues the pipeline's events on the EventManager's worker thread. The
 * public calls only post runnables to that thread; processEvent and handleUploadResult check that
 * they run on it. Each committed event gets the current key, the next sequence number and a
 * timestamp past the last one before it goes to the EventQueue. A cap of 1000 counted events stops
 * commits until an upload drains the log. After an upload, handleUploadResult removes the sent
 * events and writes a response event and the queued events in one batch.
 */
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

class EventSequencer implements EventPipeline
{
	private final EventPipeline self;
	/**
	 * Volatile so the worker sees disable() from other threads; it is never cleared here, and once
	 * set, events, key changes and backfills are dropped.
	 */
	private volatile boolean disabled;
	/**
	 * Holds the latch of the pause in effect, or null.
	 */
	private AtomicReference<CountDownLatch> pauseLatch;
	/**
	 * Last sequence number given out; the next committed event gets one more.
	 */
	private long sequenceNumber;
	/**
	 * Latest timestamp given to a committed event.
	 */
	private long lastTimestamp;
	/**
	 * Events counted toward the cap of 1000: stored plus queued, raised by each commit and
	 * recounted after uploads.
	 */
	private int eventCount;
	/**
	 * Set when the cap is hit and the limit event is committed; cleared only when an upload leaves
	 * nothing counted.
	 */
	private boolean limitReached;
	/**
	 * currentKey stamps committed events; pendingKey is the key last asked for and differs from
	 * currentKey while a change waits for room under the cap.
	 */
	private String currentKey;
	private String pendingKey;
	private Map<String, Object> attributes;
	private Handler handler;
	final EventManager manager;
	private static final String[] strings = {
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode("")
	};

	EventSequencer(final EventManager manager)
	{
		super();
		this.manager = manager;
		this.self = this;
		this.disabled = false;
		this.sequenceNumber = 0L;
		this.lastTimestamp = 0L;
		this.eventCount = 0;
		this.limitReached = false;
		this.currentKey = null;
		this.pendingKey = this.currentKey;
		this.pauseLatch = new AtomicReference<CountDownLatch>(null);
		// Posted in the constructor, so the Handler runs it before any event submitted afterwards.
		this.initIfEnabled();
	}

	@Override
	public synchronized void disable()
	{
		this.disabled = true;
		// Queued events that are not yet stored are dropped; stored ones stay in the DataStore.
		this.manager.eventQueue.clear();
	}

	@Override
	public synchronized boolean isDisabled()
	{
		return this.disabled;
	}

	@Override
	public void pause()
	{
		final CountDownLatch latch = new CountDownLatch(1);
		// Only the first pause creates a latch; while one is set, another pause() posts nothing.
		if (this.pauseLatch.compareAndSet(null, latch))
		{
			this.manager.worker.post(new LatchWaiter(this, latch));
		}
	}

	@Override
	public void resume()
	{
		// getAndSet empties the slot first, so a second resume() finds null and a new pause() can
		// start.
		final CountDownLatch latch = this.pauseLatch.getAndSet(null);
		if (latch != null)
		{
			latch.countDown();
		}
	}

	@Override
	public void setKey(final String key)
	{
		// Like submitEvent and onEventsUploaded, this only posts to the worker, so key changes,
		// events and upload results are handled there in the order they are posted.
		this.manager.worker.post(new KeyUpdateRunnable(this, key));
	}

	@Override
	public void submitEvent(final TrackedEvent event, final Priority priority)
	{
		this.manager.worker.post(new EventRunnable(this, event, priority));
	}

	@Override
	public void onEventsUploaded(final List<JSONObject> events, final HttpURLConnection connection)
	{
		this.manager.worker.post(new UploadResultRunnable(this, events, connection));
	}

	private void initIfEnabled()
	{
		if (this.manager.context.getState().isEnabled())
		{
			this.manager.worker.post(new RefreshRunnable(this));
		}
	}

	private void loadStoredState()
	{
        // Reading the store is disk work on the worker; the StrictMode policy is relaxed for it
        // and restored in the outer finally.
        final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try
        {
            final StoredState storedState = this.manager.storage.getStore().openReader();
            try
            {
                final JSONObject state = storedState.readState();
                final int count = storedState.count();
                try
                {
                    storedState.markSuccessful();
                    // With no stored state, the fields keep their constructor values: sequence 0,
                    // timestamp 0 and no key.
                    if (null != state)
                    {
                        // Numbering continues from the last stored event; for example, a stored
                        // seq of 41 makes the next event 42.
                        this.sequenceNumber = StoredEvent.sequenceOf(state);
                        this.lastTimestamp = StoredEvent.timestampOf(state);
                        this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(StoredEvent.attributesOf(state)));
                        this.eventCount = count;
                        // Both keys come from the state, so no key change is pending after
                        // loading.
                        this.pendingKey = (this.currentKey = StoredEvent.keyOf(state));
                    }
                }
                catch (JSONException ex)
                {
                    throw ex;
                }
            }
            catch (JSONException ex)
            {
                // A malformed state is logged, not thrown; fields assigned before the failing read
                // keep their new values.
                SdkLog.error(EventManager.TAG, EventSequencer.strings[6], ex);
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
		// The key is recorded even when the change cannot be made now, so handleUploadResult can
		// retry it.
		this.pendingKey = key;
		// A change costs two events, so it waits unless both fit under the cap; canSend may commit
		// the limit event instead.
		if (!CommonUtils.safeEquals(this.currentKey, key) && this.canSend(2))
		{
			final KeyChangeStartEvent startEvent = KeyChangeStartEventFactory.create();
			startEvent.setNewKey(key);
			EventManager.prepareEvent(this.manager, startEvent);
			// The start event is committed before currentKey changes, so it carries the old key;
			// the end event carries the new key and names the previous one.
			this.commitEvent(startEvent);
			final String previousKey = this.currentKey;
			this.currentKey = key;
			final KeyChangeEndEvent endEvent = KeyChangeEndEventFactory.create();
			endEvent.setPreviousKey(previousKey);
			EventManager.prepareEvent(this.manager, endEvent);
			this.commitEvent(endEvent);
		}
	}

	private void processEvent(final TrackedEvent event, final Priority priority)
	{
		// Throws IllegalStateException when called off the worker thread.
		this.manager.context.getState().checkThread();
		if (this.disabled)
		{
			return;
		}
		// Attributes are tracked before the cap check, so even a dropped event updates the
		// snapshot.
		this.checkAttributes(event);
		// Room for two is asked because a backfill event may be committed along with this one.
		if (!this.canSend(2))
		{
			return;
		}
		this.maybeBackfill(event);
		this.commitEvent(event);
		if (priority == Priority.IMMEDIATE)
		{
			// IMMEDIATE events are written to the store at once, and the flush also starts an
			// upload.
			this.manager.eventQueue.flush();
		}
		try
		{
			// The listener sees the committed record, with its key, sequence number and timestamp
			// already set.
			this.manager.eventListener.onEvent(event.getRecord().toJson());
		}
		catch (JSONException ex)
		{
			SdkLog.error(EventManager.TAG, EventSequencer.strings[0], ex);
		}
	}

	private void commitEvent(final TrackedEvent event)
	{
		event.setKey(this.currentKey);
		// Sequence numbers rise by one per committed event: after 41, this event gets 42.
		event.setSequenceNumber(1L + this.sequenceNumber);
		++this.sequenceNumber;
		this.assignTimestamp(event);
		// The event is counted here, so canSend sees queued events before they are stored.
		this.manager.eventQueue.add(event.getRecord());
		++this.eventCount;
	}

	private void checkAttributes(final TrackedEvent event)
	{
		this.manager.context.getState().checkThread();
		final Map<String, Object> eventAttributes = event.getAttributes();
		if (this.attributes != null)
		{
			// A change of attributes without an ATTRIBUTES_CHANGED event is only logged; the new
			// attributes are adopted anyway.
			if (!CommonUtils.safeEquals(eventAttributes, this.attributes) && EventType.ATTRIBUTES_CHANGED != event.getType())
			{
				SdkLog.debug(EventManager.TAG, EventSequencer.strings[7]);
			}
		}
		this.attributes = eventAttributes;
	}

	private boolean canSend(final int count)
	{
		// With 998 counted, canSend(2) passes at exactly 1000. With 999 it fails and commits one
		// limit event carrying 999, and every later call returns false until the flag is cleared.
		if (!this.limitReached && this.eventCount + count <= 1000)
		{
			return true;
		}
		if (this.limitReached)
		{
			return false;
		}
		final LimitReachedEvent limitEvent = LimitReachedEventFactory.create();
		EventManager.prepareEvent(this.manager, limitEvent);
		limitEvent.setEventCount(this.eventCount);
		this.commitEvent(limitEvent);
		this.limitReached = true;
		return false;
	}

	private void maybeBackfill(final TrackedEvent event)
	{
		// An event at least 60 seconds older than the last timestamp gets a backfill first. With a
		// last timestamp of 100000, an event at 40000 qualifies and one at 40001 does not.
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
			if (StoredEvent.mode == 0)
			{
				return;
			}
		}
		// A timestamp not after the last one is moved just past it: a last of 5000 and an event at
		// 4990 give 5001.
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
		EventManager.prepareEvent(this.manager, backfillEvent);
		backfillEvent.setOriginalTimestamp(timestamp);
		backfillEvent.setOriginalUptime(uptime);
		backfillEvent.setSession(this.manager.session);
		// The gap runs from just after the last assigned time to the late event's time. A last of
		// 100000 and an event at 30000 give a gap from 100001 to 30000, and lastTimestamp becomes
		// 29999 before the backfill is committed.
		final long gapStart = this.lastTimestamp + 1L;
		this.lastTimestamp = timestamp - 1L;
		backfillEvent.setGapStart(gapStart).setGapEnd(timestamp);
		this.commitEvent(backfillEvent);
	}

	public void handleUploadResult(final List<JSONObject> events, final HttpURLConnection connection)
	{
		final int flowControl = StoredEvent.mode;
		this.manager.context.getState().checkThread();
		// An empty upload changes nothing and writes no batch.
		if (events.size() == 0)
		{
			return;
		}
		// Saved so the finally block can restore the limit flag.
		final boolean wasLimitReached = this.limitReached;
		boolean committed = false;
		final EventBatch batch = this.manager.storage.getStore().openBatch();
		// Holding the queue's lock keeps add() and flush() from changing the queue while its
		// events go into this batch and it is cleared.
		synchronized (this.manager.eventQueue)
		{
			try
			{
				batch.removeAll(events);
				// Recounted from what remains: 1000 stored, 100 uploaded and 5 queued leave 905.
				this.eventCount = batch.count() + this.manager.eventQueue.size();
				if (0 == this.eventCount)
				{
					this.limitReached = false;
				}
				// The response event records the sequence range the server took.
				if (this.canSend(1))
				{
					final TrackedEvent responseEvent = this.buildResponseEvent(events, connection);
					this.commitEvent(responseEvent);
				}
				if (!CommonUtils.safeEquals(this.pendingKey, this.currentKey))
				{
					// A key change that earlier found no room is retried now that space has been
					// freed.
					this.updateKey(this.pendingKey);
				}
				// The queued events join the same batch, so one write both removes the sent events
				// and stores the new ones.
				this.manager.eventQueue.commit(batch);
				batch.markSuccessful();
				committed = true;
			}
			finally
			{
				// close() writes only a batch marked successful; after a throw, nothing is written
				// and the queue keeps its events.
				batch.close();
				if (committed)
				{
					this.manager.eventQueue.onCommitted();
					// With StoredEvent.mode 0, the flag set during this call stands; otherwise,
					// and on failure, the saved value is restored.
					if (flowControl != 0)
					{
						this.limitReached = wasLimitReached;
					}
				}
				else
				{
					this.limitReached = wasLimitReached;
				}
				// Taken again from the store and the queue, so the count matches what was actually
				// written.
				this.eventCount = this.manager.countPendingEvents();
			}
		}
	}

	private TrackedEvent buildResponseEvent(final List<JSONObject> events, final HttpURLConnection connection)
	{
		this.manager.context.getState().checkThread();
		long firstSequence = -1L;
		long lastSequence = -1L;
		try
		{
			// Taken from the first and last uploaded events; each stays -1 if reading it fails.
			firstSequence = StoredEvent.sequenceOf(events.get(0));
			lastSequence = StoredEvent.sequenceOf(events.get(events.size() - 1));
		}
		catch (JSONException ex)
		{
			SdkLog.error(EventManager.TAG, EventSequencer.strings[4], ex);
		}
		// The server time stays -1 when the header is missing or cannot be parsed.
		long time = -1L;
		final String headerField = connection.getHeaderField(EventSequencer.strings[2]);
		if (headerField != null)
		{
			try
			{
				time = new SimpleDateFormat(EventSequencer.strings[5]).parse(headerField).getTime();
			}
			catch (ParseException ex)
			{
				SdkLog.warn(EventManager.TAG, EventSequencer.strings[3] + headerField, ex);
				if (StoredEvent.mode != 0)
				{
					SdkLog.verbose(EventManager.TAG, EventSequencer.strings[1]);
				}
			}
		}
		else
		{
			SdkLog.verbose(EventManager.TAG, EventSequencer.strings[1]);
		}
		final UploadResponseEvent responseEvent = UploadResponseEventFactory.create();
		EventManager.prepareEvent(this.manager, responseEvent);
		return responseEvent.setServerTime(time).setFirstSequence(firstSequence).setLastSequence(lastSequence);
	}

	private void ensureHandler()
	{
		if (!EventManager.useHandlerThread)
		{
			return;
		}
		// The thread is started once and reused; awaitLooper supplies its Looper for the Handler.
		if (this.handler == null)
		{
			final WorkerThread workerThread = new WorkerThread(this);
			workerThread.start();
			this.handler = new Handler(workerThread.awaitLooper());
		}
		// Blocks until the latch given to the posted HandlerSyncRunnable is counted down; an
		// interrupt ends the wait early.
		final CountDownLatch latch = new CountDownLatch(1);
		this.handler.post(new HandlerSyncRunnable(this, latch));
		try
		{
			latch.await();
		}
		catch (InterruptedException ex)
		{
			return;
		}
	}

	// Entry points used by the helper runnables and threads that work on this instance.
	static void runEnsureHandler(final EventSequencer sequencer)
	{
		sequencer.ensureHandler();
	}

	static void runUpdateKey(final EventSequencer sequencer, final String key)
	{
		sequencer.updateKey(key);
	}

	static void runProcessEvent(final EventSequencer sequencer, final TrackedEvent event, final Priority priority)
	{
		sequencer.processEvent(event, priority);
	}

	static void runLoadStoredState(final EventSequencer sequencer)
	{
		sequencer.loadStoredState();
	}

	static EventPipeline getSelf(final EventSequencer sequencer)
	{
		return sequencer.self;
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
