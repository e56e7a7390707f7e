/*
 * Records a goal event for its enclosing GoalEventTask when run: it checks logging, core
 * availability and the goal name in that order, then hands goalName to Apptimize.core.trackEvent.
 */
package com.apptimize;

class GoalRunnable implements Runnable
{
	/**
	 * goalName is read from this task when run executes, not at construction, so a value set
	 * before the runnable runs is the one tracked.
	 */
	final GoalEventTask outer;
	private static final String[] strings = {
		decode(""), decode(""), decode("")
	};

	GoalRunnable(final GoalEventTask outer)
	{
		super();
		this.outer = outer;
	}

	@Override
	public void run()
	{
		// When the config's verbose log call returns true, run stops here and nothing is tracked.
		if (null != Apptimize.config && Apptimize.config.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, GoalRunnable.strings[2]))
		{
			return;
		}
		// Without a core instance there is nowhere to send the event, so it only logs and returns.
		if (Apptimize.core == null)
		{
			SdkLog.info(Apptimize.TAG, GoalRunnable.strings[1]);
			return;
		}
		if (this.outer.goalName == null)
		{
			// A null goal name is logged and skipped instead of being passed to trackEvent.
			SdkLog.info(Apptimize.TAG, GoalRunnable.strings[0]);
			return;
		}
		Apptimize.core.trackEvent(this.outer.goalName);
	}

	// Strings are stored XOR-encoded with a repeating five-value key.
	private static String decode(final String value)
	{
		final char[] chars = value.toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			final int key;
			switch (index % 5)
			{
			case 0:
				key = 22;
				break;
			case 1:
				key = 40;
				break;
			case 2:
				key = 60;
				break;
			case 3:
				key = 109;
				break;
			default:
				key = 12;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
