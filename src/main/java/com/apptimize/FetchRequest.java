package com.apptimize;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/** A URL to fetch through the ConfigFetcher; run() by a FetchTask; await() gives the config or null. */
final class FetchRequest
{
	final ConfigFetcher fetcher;
	final String url;
	private final CountDownLatch done = new CountDownLatch(1);
	private volatile JSONObject result;

	FetchRequest(final ConfigFetcher fetcher, final String url)
	{
		this.fetcher = fetcher;
		this.url = url;
	}

	Runnable task()
	{
		return new FetchTask(this);
	}

	void finish(final JSONObject config)
	{
		this.result = config;
		this.done.countDown();
	}

	JSONObject await() throws InterruptedException
	{
		this.done.await();
		return this.result;
	}
}
