package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;

/** Converters that read an image URI from a variant's value into the pending store. */
final class ConverterFactory
{
	private ConverterFactory()
	{
	}

	static ImageValueConverter<String, URI> create(final PendingStore store)
	{
		return new ImageValueConverter<String, URI>()
		{
			@Override
			public Class<String> getValueType()
			{
				return String.class;
			}

			@Override
			public void accept(final String value) throws JSONException
			{
				try
				{
					store.add(new URI(value));
				}
				catch (final URISyntaxException e)
				{
					throw new JSONException(e.getMessage());
				}
			}
		};
	}
}
