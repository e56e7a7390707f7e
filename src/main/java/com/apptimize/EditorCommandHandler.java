/*
 * Routes editor commands onto the tracker's executor: inspect, highlight, capture and select go to
 * the tracker's message processing, edit and update become a preview applied to an activity, and
 * refresh posts a refresh task.
 */
package com.apptimize;

import org.json.JSONObject;

/** Serves the editor's commands. */
final class EditorCommandHandler implements CommandHandler
{
	final ViewTracker viewTracker;

	EditorCommandHandler(final ViewTracker tracker)
	{
		this.viewTracker = tracker;
	}

	@Override
	public void refresh()
	{
		this.viewTracker.executor.post(new ViewTracker.RefreshTask(this.viewTracker));
	}

	private void message(final JSONObject message)
	{
		this.viewTracker.executor.post(new EditorMessageTask(this, message));
	}

	private void preview(final JSONObject message)
	{
		final ViewTracker tracker = this.viewTracker;
		// The post queues the work on the executor; when it runs, runWithActivity supplies the
		// activity that applyPreview changes.
		tracker.executor.post(() -> tracker.executor.runWithActivity(activity -> ViewTracker.applyPreview(tracker, activity, message)));
	}

	@Override
	public void handleInspect(final JSONObject message)
	{
		message(message);
	}

	@Override
	public void handleHighlight(final JSONObject message)
	{
		message(message);
	}

	@Override
	public void handleCapture(final JSONObject message)
	{
		message(message);
	}

	@Override
	public void handleEdit(final JSONObject message)
	{
		preview(message);
	}

	@Override
	public void handleUpdate(final JSONObject message)
	{
		preview(message);
	}

	@Override
	public void handleSelect(final JSONObject message)
	{
		message(message);
	}
}
