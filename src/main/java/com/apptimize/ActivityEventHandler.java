package com.apptimize;

/** Posted to the main thread when the views changed: captures the current activity for the editor. */
final class ActivityEventHandler implements Runnable
{
	final EditorSession outer;
	private final EventDispatcher dispatcher;

	ActivityEventHandler(final EditorSession outer, final EventDispatcher dispatcher)
	{
		this.outer = outer;
		this.dispatcher = dispatcher;
	}

	@Override
	public void run()
	{
		this.dispatcher.runWithActivity(new ActivityForwarder(this));
	}
}
