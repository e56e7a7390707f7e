package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/** Report data of a state that two processes hold differently: the key, the call and both states. */
final class StateMismatchReport extends HashMap<String, Object>
{
	StateMismatchReport(final MessengerBroadcaster broadcaster, final String key, final String channel,
			final Object[] args, final long remoteStateId, final long localStateId)
	{
		put("key", key);
		put("channel", channel);
		put("args", Arrays.toString(args));
		put("remote", remoteStateId);
		put("local", localStateId);
	}
}
