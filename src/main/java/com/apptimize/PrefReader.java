/*
 * Reads one string preference on whichever thread runs it and publishes the result through a
 * shared AtomicReference, where the caller can collect it after the task finishes.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class PrefReader implements Runnable {

    final AtomicReference value;

    final Context appContext;

    final SettingsRegistry registry;

    final String key;

    final String defValue;

    PrefReader(SettingsRegistry registry, AtomicReference value, Context context, String key, String defValue) {
        this.registry = registry;
        this.value = value;
        this.appContext = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // StrictMode disk writes are allowed only around this read, and the finally block restores
        // the previous thread policy even if the read throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            this.value.set(this.registry.getPreferences(this.appContext).getString(this.key, this.defValue));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
