/*
 * Builds an ApiRequest whose URL is the config's "events" path and which carries the given JSON
 * body and cache tag. The reply is parsed with the client's JSON reader.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/** POST of a batch of events to the server's "events" path. */
final class SyncRequest extends ApiRequest<JSONObject>
{
	private final ApiClient client;

	SyncRequest(final ApiClient client, final String bodyJson, final String cacheTag)
	{
		super(SyncRequest.class.getSimpleName(), client.config.urlFor(client.random, "events"), cacheTag, bodyJson);
		this.client = client;
	}

	@Override
	JSONObject parseResponse(final InputStream stream) throws IOException
	{
		return this.client.parseJson(stream);
	}
}
