/*
 * Runs one pairing check. It builds a JSON request from the app id and a device description, sends
 * it through ApiClient.fetchKeySet, and writes the outcome into the caller's AtomicBoolean from
 * the response callback. The flag becomes true only when a successful response's key set contains
 * the app id. Skipped, not-modified and failed responses all set it false. If encoding fails, the
 * error is reported and the flag is left untouched.
 */
package com.apptimize;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server whether this device may pair with the app: posts {"appId", "device"} to the
 * key-set path and succeeds when the answer's keys hold the app id.
 */
final class VerifyTask implements Runnable
{
	private final String appId;
	private final ApiClient client;
	private final Context context;
	private final Environment environment;
	private final AtomicBoolean success;

	VerifyTask(final String appId, final ApiClient client, final Context context,
			final Environment environment, final AtomicBoolean success)
	{
		this.appId = appId;
		this.client = client;
		this.context = context;
		this.environment = environment;
		this.success = success;
	}

	@Override
	public void run()
	{
		final String body;
		try
		{
			body = new JSONObject().put("appId", this.appId)
					.put("device", AppEnvironment.buildDeviceInfo(this.context,
							AppEnvironment.isTrustedBuild(this.context, this.environment)))
					.toString();
		}
		catch (final JSONException e)
		{
			this.environment.getErrorReporter().recordError(ErrorCode.JSON_FAILURE, e);
			return;
		}
		this.client.fetchKeySet(body, new ResponseCallback<Set<String>>()
		{
			@Override
			public void onSkipped()
			{
				VerifyTask.this.success.set(false);
			}

			@Override
			public void onNotModified()
			{
				VerifyTask.this.success.set(false);
			}

			@Override
			public void onSuccess(final Set<String> keys, final HttpURLConnection connection)
			{
				// A null key set counts as failure, and so does a set without the app id.
				VerifyTask.this.success.set(keys != null && keys.contains(VerifyTask.this.appId));
			}

			@Override
			public void onFailure()
			{
				VerifyTask.this.success.set(false);
			}
		});
	}
}
