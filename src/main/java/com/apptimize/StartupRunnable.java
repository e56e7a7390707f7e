/*
 * Captures the startup arguments and, when run, wraps itself in a StartupTask and posts that task
 * through Dispatcher, so the startup work runs wherever the dispatcher executes it.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

final class StartupRunnable implements Runnable {
    /**
     * The fields are package-private and final, so the StartupTask built from this object can read
     * them but not reassign them.
     */
    final ApptimizeOptions options;
    final AppConfig pairingInfo;
    final String inputAppKey;
    final Context context;
    final Properties configurableProperties;

    StartupRunnable(String inputAppKey, Context context, Properties configurableProperties, ApptimizeOptions options, AppConfig pairingInfo) {
        this.inputAppKey = inputAppKey;
        this.context = context;
        this.configurableProperties = configurableProperties;
        this.options = options;
        this.pairingInfo = pairingInfo;
    }

    @Override
    public void run() {
        Dispatcher.post(new StartupTask(this));
    }
}
