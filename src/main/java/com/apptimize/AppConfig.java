package com.apptimize;

/** The app's pairing details: the app id that the dashboard's pairing links end with. */
public class AppConfig
{
	private String appId;

	public void setAppId(final String appId)
	{
		this.appId = appId;
	}

	public String getAppId()
	{
		return this.appId;
	}
}
