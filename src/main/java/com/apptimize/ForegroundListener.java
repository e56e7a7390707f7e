package com.apptimize;

import android.app.Activity;

/** Told when the app is launched, when it goes to the background and when it returns to the foreground (LifecycleTracker). */
public interface ForegroundListener {
    void onActivityLaunched(Activity activity);

    void onBackground();

    void onReturnToForeground(Activity activity);
}
