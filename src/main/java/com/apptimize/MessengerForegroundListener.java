package com.apptimize;

import android.app.Activity;

/** Connects ServerMessenger while the app is in the foreground and lets it go in the background. */
final class MessengerForegroundListener implements ForegroundListener
{
	private final ServerMessenger messenger;

	MessengerForegroundListener(final ServerMessenger messenger)
	{
		this.messenger = messenger;
	}

	@Override
	public void onActivityLaunched(final Activity activity)
	{
		this.messenger.setBackgrounded(false);
	}

	@Override
	public void onReturnToForeground(final Activity activity)
	{
		this.messenger.setBackgrounded(false);
	}

	/** Called when the app has gone to the background. */
	@Override
	public void onBackground()
	{
		this.messenger.setBackgrounded(true);
	}
}
