package com.apptimize;

import android.util.Base64;

/** Decodes the base64 text of data URIs and of the embedded agent binaries. */
final class Base64Codec
{
	private Base64Codec()
	{
	}

	static byte[] decode(final String encoded)
	{
		return Base64.decode(encoded, Base64.DEFAULT);
	}
}
