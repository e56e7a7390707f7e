package com.apptimize;

/** The app as the HTTP client describes it to the server. */
public class AppInfo
{
	final String name;

	public AppInfo(final String name)
	{
		this.name = name;
	}
}
