/*
 * Fills two lookup tables once, when the class loads.
 */
package com.apptimize;

/** Case numbers of LifecycleTracker's switches, by enum ordinal; 0 takes no case. */
final class LifecycleSwitchMaps
{
	/**
	 * Each array is sized by its enum's value count, so every ordinal is a valid index; any slot
	 * not set below stays 0.
	 */
	static final int[] STATE = new int[ForegroundState.values().length];
	static final int[] PHASE = new int[LifecyclePhase.values().length];

	static
	{
		STATE[ForegroundState.FOREGROUND.ordinal()] = 1;
		STATE[ForegroundState.PENDING_BACKGROUND.ordinal()] = 2;
		STATE[ForegroundState.INITIAL.ordinal()] = 3;
		STATE[ForegroundState.BACKGROUND.ordinal()] = 4;
		// LifecyclePhase.NONE is never set, so PHASE at its ordinal stays 0 and matches no case.
		PHASE[LifecyclePhase.LAUNCHED.ordinal()] = 1;
		PHASE[LifecyclePhase.BACKGROUNDED.ordinal()] = 2;
		PHASE[LifecyclePhase.RESUMED.ordinal()] = 3;
	}

	private LifecycleSwitchMaps()
	{
	}
}
