package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/** POST to the server's "keys" path; the answer is a JSON object whose keys are the result. */
final class KeySetRequest extends ApiRequest<Set<String>>
{
	private final ApiClient client;

	KeySetRequest(final ApiClient client, final String bodyJson)
	{
		super(KeySetRequest.class.getSimpleName(), client.config.urlFor(client.random, "keys"), null, bodyJson);
		this.client = client;
	}

	@Override
	Set<String> parseResponse(final InputStream stream) throws IOException
	{
		final JSONObject json = this.client.parseJson(stream);
		if (json == null)
		{
			return null;
		}
		final Set<String> keys = new HashSet<>();
		for (final Iterator<String> it = json.keys(); it.hasNext(); )
		{
			keys.add(it.next());
		}
		return keys;
	}
}
