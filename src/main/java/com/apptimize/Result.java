package com.apptimize;

import android.app.Activity;

public interface Result {
    void onActivityLaunched(Activity activity);

    void onForeground();

    void onActivityChanged(Activity activity);
}
