/*
 * Holds the settings an app passes to setup. Each has a getter and a setter that returns the same
 * instance, so calls can be chained.
 */
package com.apptimize;

/** Options an app passes to setup. */
public class ApptimizeOptions
{
	/**
	 * Declared from most to least detailed, VERBOSE first and ERROR last.
	 */
	public enum LogLevel
	{
		VERBOSE, DEBUG, INFO, WARNING, ERROR
	}

	/**
	 * Null until set, as is deviceName.
	 */
	private Long updateMetaDataTimeout;
	private String deviceName;
	/**
	 * Defaults: log level WARNING, hooking on, and no waiting for metadata.
	 */
	private LogLevel logLevel = LogLevel.WARNING;
	private boolean hookingEnabled = true;
	private boolean waitForMetaData;

	public ApptimizeOptions setUpdateMetaDataTimeout(final Long timeoutMs)
	{
		this.updateMetaDataTimeout = timeoutMs;
		return this;
	}

	public Long getUpdateMetaDataTimeout()
	{
		return this.updateMetaDataTimeout;
	}

	public ApptimizeOptions setDeviceName(final String deviceName)
	{
		this.deviceName = deviceName;
		return this;
	}

	public String getDeviceName()
	{
		return this.deviceName;
	}

	public ApptimizeOptions setLogLevel(final LogLevel logLevel)
	{
		this.logLevel = logLevel;
		return this;
	}

	public LogLevel getLogLevel()
	{
		return this.logLevel;
	}

	public ApptimizeOptions setHookingEnabled(final boolean enabled)
	{
		this.hookingEnabled = enabled;
		return this;
	}

	public boolean isHookingEnabled()
	{
		return this.hookingEnabled;
	}

	/** Whether setup holds the SDK thread until fresh metadata arrives (up to the timeout). */
	public ApptimizeOptions setWaitForMetaData(final boolean wait)
	{
		this.waitForMetaData = wait;
		return this;
	}

	public boolean shouldWaitForMetaData()
	{
		return this.waitForMetaData;
	}
}
