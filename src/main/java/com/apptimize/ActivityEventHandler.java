package com.apptimize;

/** Posted to the main thread when the views changed: captures the current activity for the editor. */
final class ActivityEventHandler implements Runnable
{
	final EditorSession session;
	private final EventDispatcher dispatcher;

	ActivityEventHandler(final EditorSession session, final EventDispatcher dispatcher)
	{
		this.session = session;
		this.dispatcher = dispatcher;
	}

	@Override
	public void run()
	{
		this.dispatcher.runWithActivity(new ActivityForwarder(this));
	}
}
