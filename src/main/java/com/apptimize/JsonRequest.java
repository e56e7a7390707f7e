/*
 * Fetches a JSON object, passing no body to ApiRequest and leaving parsing of the response stream
 * to ApiClient.parseJson.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/** GET of a JSON object from a full URL. */
final class JsonRequest extends ApiRequest<JSONObject>
{
	private final ApiClient client;

	JsonRequest(final ApiClient client, final String url, final String cacheTag)
	{
		super(JsonRequest.class.getSimpleName(), url, cacheTag, null);
		this.client = client;
	}

	@Override
	JSONObject parseResponse(final InputStream stream) throws IOException
	{
		return this.client.parseJson(stream);
	}
}
