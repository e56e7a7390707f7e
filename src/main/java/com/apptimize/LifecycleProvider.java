package com.apptimize;

/** A source of the app's foreground and background steps (LifecycleTracker). */
interface LifecycleProvider
{
}
