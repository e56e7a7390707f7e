/*
 * Runnable that persists the given store's settings each time it runs.
 */
package com.apptimize;

class ActionRunnable implements Runnable {
    final SettingsStore store;
    ActionRunnable(SettingsStore store) {
        this.store = store;
    }
    @Override
    public void run() {
        this.store.persistSettings();
    }
}
