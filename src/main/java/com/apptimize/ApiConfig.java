package com.apptimize;

import java.util.Random;

/**
 * Where the HTTP requests go: the server URL (ApptimizeSession.getServerUrl of the start-up
 * properties) and the app key that names the app to the server. With several server URLs
 * each request picks one at random.
 */
public class ApiConfig
{
	final String appKey;
	private final String[] serverUrls;

	public ApiConfig(final String appKey, final String... serverUrls)
	{
		this.appKey = appKey;
		this.serverUrls = serverUrls;
	}

	/**
	 * The URL of a path under one of the servers: server + "/" + path + "?appKey=" + key.
	 * Without a server URL the default server, a hidden (empty) address, gives a relative URL that fails.
	 */
	String urlFor(final Random random, final String path)
	{
		final String server = this.serverUrls.length == 0 ? "" : this.serverUrls[random.nextInt(this.serverUrls.length)];
		return (server.endsWith("/") ? server : server + '/') + path + "?appKey=" + this.appKey;
	}
}
