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

    PrefReader(SettingsRegistry settingsRegistry, AtomicReference atomicReference, Context context, String str, String str2) {
        this.registry = settingsRegistry;
        this.value = atomicReference;
        this.appContext = context;
        this.key = str;
        this.defValue = str2;
    }

    @Override // java.lang.Runnable
    public void run() {
        StrictMode.ThreadPolicy allowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
        try {
            this.value.set(this.registry.getPreferences(this.appContext).getString(this.key, this.defValue));
        } finally {
            StrictMode.setThreadPolicy(allowThreadDiskWrites);
        }
    }
}
