package com.apptimize;

/** Base of the visitors run during the decision walk; each node kind defaults to "continue". */
abstract class EventListener implements Visitor
{
	public boolean onEvent(final Event event)
	{
		return true;
	}

	public boolean onEvent(final SdkEvent event)
	{
		return true;
	}

	public boolean onConfigItem(final ConfigItem configItem)
	{
		return true;
	}

	@Override
	public boolean visit(final Event event)
	{
		return this.onEvent(event);
	}

	@Override
	public boolean visit(final ConfigItem configItem)
	{
		return configItem instanceof SdkEvent ? this.onEvent((SdkEvent) configItem) : this.onConfigItem(configItem);
	}
}
