package com.apptimize;

/** Where the app stands between its activities and the background (LifecycleTracker). */
enum ForegroundState
{
	INITIAL, FOREGROUND, PENDING_BACKGROUND, BACKGROUND
}
