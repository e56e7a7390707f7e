/*
 * Starts a sync on demand. If the SDK is not initialized or has no sync controller, it logs a
 * debug message and returns. Otherwise it starts a sync only when the global controller does not
 * already report one in progress.
 */
package com.apptimize;

class ForceSyncRunnable implements Runnable {
    private static final String logMessage = decode("");
    final SyncController controller;

    ForceSyncRunnable(SyncController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (!Apptimize.initialized || (Apptimize.syncController == null)) {
            SdkLog.debug(Apptimize.TAG, logMessage);
            return;
        }
        // The syncing flag is set before startSync, so a later run that sees isSyncing true skips
        // starting a second sync.
        if (!Apptimize.syncController.isSyncing()) {
            Apptimize.syncController.setSyncing(true);
            Apptimize.startSync();
        }
    }

    // Unmasks a stored literal by XOR-ing each character with a five-value key
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is chosen by i % 5, so characters five positions apart are XOR-ed with the
            // same value.
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
