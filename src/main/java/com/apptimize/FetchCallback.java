package com.apptimize;

import org.json.JSONObject;

/** Hands the outcome of a FetchTask to its FetchRequest. */
final class FetchCallback
{
	private final FetchTask task;

	FetchCallback(final FetchTask task)
	{
		this.task = task;
	}

	void onFetched(final JSONObject config)
	{
		this.task.owner.finish(config);
	}

	void onFailed()
	{
		this.task.owner.finish(null);
	}
}
