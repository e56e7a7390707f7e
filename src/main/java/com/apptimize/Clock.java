/*
 * Supplies wall-clock time and time since boot, including deep sleep, through overridable instance
 * methods.
 */
package com.apptimize;

import android.os.SystemClock;

public class Clock {
    public long wallTimeMillis() {
        return System.currentTimeMillis();
    }

    public long elapsedRealtimeMillis() {
        return SystemClock.elapsedRealtime();
    }
}
