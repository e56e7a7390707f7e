package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/** POST of a JSON body to the server's "metadata" path, answered by a JSON object. */
final class PostJsonRequest extends ApiRequest<JSONObject>
{
	private final ApiClient client;

	PostJsonRequest(final ApiClient client, final String bodyJson, final String cacheTag)
	{
		super(PostJsonRequest.class.getSimpleName(), client.config.urlFor(client.random, "metadata"), cacheTag, bodyJson);
		this.client = client;
	}

	@Override
	JSONObject parseResponse(final InputStream stream) throws IOException
	{
		return this.client.parseJson(stream);
	}
}
