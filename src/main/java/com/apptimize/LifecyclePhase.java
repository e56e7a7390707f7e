package com.apptimize;

/** The last lifecycle step sent to results; replayed to late subscribers. */
enum LifecyclePhase
{
	NONE, LAUNCHED, RESUMED, BACKGROUNDED
}
