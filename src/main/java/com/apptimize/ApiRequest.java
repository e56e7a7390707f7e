package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

/** One HTTP request of ApiClient: GET, or POST when it has a body. */
abstract class ApiRequest<T>
{
	final String name;
	final String url;
	final String cacheTag;
	final String body;

	ApiRequest(final String name, final String url, final String cacheTag, final String body)
	{
		this.name = name;
		this.url = url;
		this.cacheTag = cacheTag;
		this.body = body;
	}

	abstract T parseResponse(InputStream stream) throws IOException;
}
