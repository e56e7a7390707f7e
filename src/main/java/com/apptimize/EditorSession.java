package com.apptimize;

import android.app.Activity;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/** The editor session: sends the tracked view trees to a connected editor, and asks it for images. */
class EditorSession implements ImageListener
{
	private static final String TAG = EditorSession.class.getSimpleName();
	private final ViewTracker tracker;
	private final ServerMessenger messenger;
	private final EventDispatcher dispatcher;
	private String preview;
	private boolean dirty;

	EditorSession(final ViewTracker tracker, final ServerMessenger messenger, final EventDispatcher dispatcher)
	{
		this.tracker = tracker;
		this.messenger = messenger;
		this.dispatcher = dispatcher;
	}

	/** The preview the editor shows now. */
	void setPreview(final String preview)
	{
		this.preview = preview;
	}

	/** The views changed: send a new capture to the editor, once per pass of the main thread. */
	public void markDirty()
	{
		synchronized (this)
		{
			if (this.dirty || !isActive())
			{
				return;
			}
			this.dirty = true;
		}
		this.dispatcher.post(new ActivityEventHandler(this, this.dispatcher));
	}

	/** An editor message: an image asked for by requestImage goes to the images, one about the views is answered with a capture. */
	void processMessage(final JSONObject message)
	{
		if (message.has("image"))
		{
			this.tracker.imageCache.handleResponse(message);
			return;
		}
		this.dispatcher.runWithActivity(this::handleActivity);
	}

	void handleActivity(final Activity activity)
	{
		synchronized (this)
		{
			this.dirty = false;
		}
		if (this.messenger == null)
		{
			return;
		}
		try
		{
			this.messenger.sendMessage(new JSONObject().put("views", this.tracker.describeViews(activity)).putOpt("preview", this.preview));
		}
		catch (final JSONException e)
		{
			SdkLog.error(TAG, e.getMessage(), e);
		}
	}

	@Override
	public boolean isActive()
	{
		return this.messenger != null && this.messenger.isReady();
	}

	@Override
	public void requestImage(final URI uri)
	{
		if (this.messenger == null)
		{
			return;
		}
		try
		{
			this.messenger.sendMessage(new JSONObject().put("image", uri.toString()));
		}
		catch (final JSONException e)
		{
			SdkLog.error(TAG, e.getMessage(), e);
		}
	}
}
