package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/** Report data of a state that two processes hold differently: the key, the call and both states. */
final class NotifyTask extends HashMap<String, Object>
{
	NotifyTask(final MessengerBroadcaster broadcaster, final String key, final String channel,
			final Object[] args, final long n, final long n2)
	{
		put("key", key);
		put("channel", channel);
		put("args", Arrays.toString(args));
		put("remote", n);
		put("local", n2);
	}
}
