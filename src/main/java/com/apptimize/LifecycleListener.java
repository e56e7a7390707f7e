package com.apptimize;

import android.app.Activity;

public interface LifecycleListener {
    void onForeground();

    void onActivityChanged(Activity activity);
}
